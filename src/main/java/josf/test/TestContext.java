/*
 * Holds all the state of one run and acts as a single-subscriber Flow.Publisher. Every change goes
 * through changed, which hands the whole context to the current subscriber's onNext. The buffers
 * map and the list fields are inner subclasses that call changed after their overridden mutators,
 * so callers change them directly and still notify. close marks the context CLOSED, drops the
 * subscriber and completes it once, after which changes notify nobody. Subscription demand is
 * ignored, so every change is pushed.
 */
package josf.test;

import io.vertx.ext.sql.SQLClient;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Flow;

import javax.net.ssl.SSLContext;

import com.fasterxml.jackson.annotation.JsonIgnore;

import josf.action.web.WebAUT;
import josf.model.testStep.actionTypes.ApiStep;
import josf.model.testStep.actionTypes.QueryResult;

/**
 * One test run session: buffers (variables), preferences, browsers, database clients, API and
 * query responses, mocks and downloads. It publishes itself to its subscriber on every change and
 * completes on close.
 */
public class TestContext implements Flow.Publisher<TestContext> {

    /** How often a mock answered a request in this context. */
    public static class ActiveMock {
        public String id;
        /**
         * Starts at zero and is raised only by triggerMock.
         */
        public int triggerCount;

        public ActiveMock(String id) {
            this.id = id;
        }
    }

    /**
     * A random UUID fixed at construction; no setter changes it.
     */
    private final String id = UUID.randomUUID().toString();
    private String projectId;
    private String title;
    private boolean debug;
    /**
     * Starts as ACTIVE, and only close changes it, to CLOSED.
     */
    private String status = "ACTIVE";
    private TestPreferences preferences;
    private SSLContext sslContext;
    /**
     * volatile, so changed and close on other threads see a new or cleared subscriber. Each of
     * them reads the field into a local once, so a concurrent cancel cannot null it between the
     * check and the call.
     */
    private volatile Flow.Subscriber<? super TestContext> subscriber;

    /**
     * Being a Buffers instance, writes made through getBuffers also publish, and null values
     * remove keys.
     */
    private final Map<String, Object> buffers = new Buffers();
    private final List<WebAUT> webAUTList = new Changes<>();
    /**
     * A plain ConcurrentHashMap, so adding or removing database clients publishes nothing.
     */
    private final Map<String, SQLClient> dbClients = new ConcurrentHashMap<>();
    private final List<ApiStep> apiResponses = new Changes<>();
    private final List<QueryResult> queryResponses = new Changes<>();
    private final List<Object> accessibilityReports = new Changes<>();
    private final List<ActiveMock> activeMocks = new Changes<>();
    private final List<DownloadedFile> downloadedFiles = new Changes<>();
    private final List<Object> cookies = new Changes<>();

    /**
     * A null subscriber gives a context that publishes to no one until subscribe is called.
     */
    public static TestContext init(Flow.Subscriber<TestContext> subscriber) {
        TestContext ctx = new TestContext();
        if (subscriber != null) {
            ctx.subscribe(subscriber);
        }
        return ctx;
    }

    @Override
    public void subscribe(Flow.Subscriber<? super TestContext> subscriber) {
        // Replaces any earlier subscriber without telling it, so only one subscriber is ever kept.
        this.subscriber = subscriber;
        subscriber.onSubscribe(new Flow.Subscription() {
            // Demand is ignored: changed pushes every update whether or not the subscriber
            // requested it.
            @Override
            public void request(long n) {
            }

            @Override
            public void cancel() {
                // Clears whichever subscriber is current at that moment.
                TestContext.this.subscriber = null;
            }
        });
    }

    /** Pushes this context to the subscriber. */
    public void changed() {
        Flow.Subscriber<? super TestContext> current = subscriber;
        if (current != null) {
            current.onNext(this);
        }
    }

    public void close() {
        // The status changes first. The subscriber is then cleared before onComplete, so changes
        // made during onComplete are not published, and a second close completes nobody.
        status = "CLOSED";
        Flow.Subscriber<? super TestContext> current = subscriber;
        subscriber = null;
        if (current != null) {
            current.onComplete();
        }
    }

    public String getId() {
        return id;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    public String getStatus() {
        return status;
    }

    public TestPreferences getPreferences() {
        return preferences;
    }

    public void setPreferences(TestPreferences preferences) {
        this.preferences = preferences;
        // Setting preferences publishes, while setSslContext below does not.
        changed();
    }

    /**
     * Jackson skips this property when reading and writing the context.
     */
    @JsonIgnore
    public SSLContext getSslContext() {
        return sslContext;
    }

    public void setSslContext(SSLContext sslContext) {
        this.sslContext = sslContext;
    }

    /** The variables; a null value unsets one. */
    public Map<String, Object> getBuffers() {
        return buffers;
    }

    public void addBuffer(String key, String value) {
        // Goes through Buffers.put, so a null value removes the key and the change is published.
        buffers.put(key, value);
    }

    public List<WebAUT> getWebAUTList() {
        return webAUTList;
    }

    /** The newest browser, or null when none runs. */
    public WebAUT getWebAUT() {
        return last(webAUTList);
    }

    public void addWebAut(WebAUT webAUT) {
        webAUTList.add(webAUT);
    }

    public void removeWebAut(WebAUT webAUT) {
        if (webAUT != null) {
            // Changes.remove publishes even when the browser was not in the list; a null browser
            // is ignored without publishing.
            webAUTList.remove(webAUT);
        }
    }

    public Map<String, SQLClient> getDbClients() {
        return dbClients;
    }

    public SQLClient getSqlClient(String id) {
        // A null id returns null directly, because ConcurrentHashMap.get throws on null keys.
        return id == null ? null : dbClients.get(id);
    }

    public List<ApiStep> getApiResponses() {
        return apiResponses;
    }

    /** The latest API step that got a response, or null. */
    public ApiStep getApiResponse() {
        return last(apiResponses);
    }

    private static <T> T last(List<T> list) {
        // Copies first so size and get see one consistent list while other threads add or remove,
        // e.g. [a, b] gives b and [] gives null.
        List<T> snapshot = List.copyOf(list);
        return snapshot.isEmpty() ? null : snapshot.get(snapshot.size() - 1);
    }

    public void addApiResponse(ApiStep apiStep) {
        apiResponses.add(apiStep);
    }

    public List<QueryResult> getQueryResponses() {
        return queryResponses;
    }

    public List<Object> getAccessibilityReports() {
        return accessibilityReports;
    }

    public List<DownloadedFile> getDownloadedFiles() {
        return downloadedFiles;
    }

    public List<Object> getCookies() {
        return cookies;
    }

    public List<ActiveMock> getActiveMocks() {
        return activeMocks;
    }

    public void addMock(String mockId) {
        // Each call adds a new counter, so adding the same id twice yields two entries, and
        // triggerMock raises both.
        activeMocks.add(new ActiveMock(mockId));
    }

    /** Drops the mock from the context and from the browser that answers with it. */
    public void removeMock(String mockId) {
        // Publishes through Changes even when no entry matched; the browsers' own mock lists are
        // not Changes lists here.
        activeMocks.removeIf(mock -> mock.id.equals(mockId));
        for (WebAUT webAUT : webAUTList) {
            webAUT.getBrowserNetworkMocks().removeIf(mock -> mockId.equals(mock.getId()));
        }
    }

    public void triggerMock(String mockId) {
        // Raises every entry with that id by one, e.g. two entries at 3 become 4 and 4. It then
        // publishes once, even when none matched.
        activeMocks.stream().filter(mock -> mock.id.equals(mockId)).forEach(mock -> mock.triggerCount++);
        changed();
    }

    /** A list that publishes the context when it changes; safe to change while iterated. */
    private class Changes<E> extends CopyOnWriteArrayList<E> {
        /**
         * Only add, remove(Object) and removeIf are overridden, so set, clear, addAll and add(int,
         * E) change the list without publishing. Calling changed after super.add means the
         * subscriber already sees the new element.
         */
        @Override
        public boolean add(E e) {
            boolean added = super.add(e);
            changed();
            return added;
        }

        @Override
        public boolean remove(Object o) {
            // Publishes even when nothing was removed.
            boolean removed = super.remove(o);
            changed();
            return removed;
        }

        @Override
        public boolean removeIf(java.util.function.Predicate<? super E> filter) {
            boolean removed = super.removeIf(filter);
            changed();
            return removed;
        }
    }

    /** The buffers; publishes the context when they change. A null value removes the key. */
    private class Buffers extends ConcurrentHashMap<String, Object> {
        @Override
        public Object put(String key, Object value) {
            // ConcurrentHashMap rejects null values, so null becomes a removal, e.g. put("x",
            // null) drops x and returns its old value. Other mutators such as putIfAbsent, compute
            // or merge are not overridden and do not publish.
            Object previous = value == null ? super.remove(key) : super.put(key, value);
            changed();
            return previous;
        }

        @Override
        public void putAll(Map<? extends String, ?> values) {
            // Writes each entry through super, so the context publishes once for the whole map
            // rather than once per key.
            values.forEach((key, value) -> {
                if (value == null) super.remove(key); else super.put(key, value);
            });
            changed();
        }

        @Override
        public Object remove(Object key) {
            Object previous = super.remove(key);
            // Publishes even when the key was absent.
            changed();
            return previous;
        }
    }
}
