/*
 * Pairs a request template and its canned response with the MockRules that decide which request
 * parts must agree. Plain getters and setters expose every field. The nested BrowserNetwork holds
 * the request/response pair.
 */
package josf.model.mock;

import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;

/**
 * A mocked answer for the browser: requests like {@code browserNetwork.request} (compared by the
 * rules) get {@code browserNetwork.response}.
 */
public class BrowserNetworkMock {
    private String id;
    private String title;
    /**
     * Starts non-null, so a new mock's pair can be read without a null check.
     */
    private BrowserNetwork browserNetwork = new BrowserNetwork();
    /**
     * Starts with the MockRules defaults, so a mock with no rules set still compares the method.
     */
    private MockRules rules = new MockRules();

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public BrowserNetwork getBrowserNetwork() { return browserNetwork; }
    public void setBrowserNetwork(BrowserNetwork browserNetwork) { this.browserNetwork = browserNetwork; }
    public MockRules getRules() { return rules; }
    public void setRules(MockRules rules) { this.rules = rules; }

    /** The request to answer and the answer. */
    public static class BrowserNetwork {
        /**
         * Both sides stay null until set, so a new BrowserNetwork holds neither a request nor a
         * response.
         */
        private SendableRequest request;
        private ApiResponse response;

        public SendableRequest getRequest() { return request; }
        public void setRequest(SendableRequest request) { this.request = request; }
        public ApiResponse getResponse() { return response; }
        public void setResponse(ApiResponse response) { this.response = response; }
    }
}
