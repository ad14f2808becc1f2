/*
 * Serves browser network mocks in two steps: matchesRequest decides whether a captured request
 * belongs to a mock, and toResponse builds what the browser receives instead. Both methods are
 * static and keep no state; buffer values come from the context passed in.
 */
package josf.mock;

import java.net.URI;

import org.openqa.selenium.remote.http.Contents;
import org.openqa.selenium.remote.http.HttpRequest;
import org.openqa.selenium.remote.http.HttpResponse;

import josf.model.KeyValuePair;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.mock.MockRules;
import josf.model.mock.MockTriggerResult;
import josf.test.TestContext;

import nl.sellavik.receivePorts.ActionRoutes;

/**
 * Compares browser requests with a mock's request and builds the mocked answer.
 */
public class MockRecorder {

    /**
     * A request matches when its address without the query equals the mock's (its {@code url}, or
     * host + path), and, as the rules ask, its method, query and body.
     */
    public static MockTriggerResult matchesRequest(HttpRequest request, SendableRequest mockRequest, MockRules rules) {
        URI actual = URI.create(request.getUri());
        // Without a url, host and path are joined with null parts read as empty, so host H and
        // path /api/users give H/api/users.
        String expectedUrl = mockRequest.url != null ? mockRequest.url
                : (mockRequest.host == null ? "" : mockRequest.host) + (mockRequest.path == null ? "" : mockRequest.path);
        URI expected = URI.create(expectedUrl);
        // The address check runs first, and the later checks are reached only for a request on the
        // mock's address. An address URI.create cannot parse throws IllegalArgumentException.
        if (!withoutQuery(actual).equals(withoutQuery(expected))) {
            return new MockTriggerResult(false);
        }
        if (rules == null) rules = new MockRules();
        // A mock with no method matches any method.
        if (rules.matchMethod && mockRequest.method != null
                && !request.getMethod().name().equalsIgnoreCase(mockRequest.method.name())) {
            return new MockTriggerResult(false);
        }
        // String.valueOf turns a missing query into "null" on both sides, so two URLs without a
        // query match.
        if (rules.matchQuery && !String.valueOf(actual.getQuery()).equals(String.valueOf(expected.getQuery()))) {
            return new MockTriggerResult(false);
        }
        // A mock body of null is compared as empty, so only a request with an empty body matches
        // it.
        if (rules.matchBody && !Contents.string(request).equals(mockRequest.body == null ? "" : mockRequest.body)) {
            return new MockTriggerResult(false);
        }
        return new MockTriggerResult(true);
    }

    private static String withoutQuery(URI uri) {
        String text = uri.toString();
        int cut = text.indexOf('?');
        text = cut < 0 ? text : text.substring(0, cut);
        // One trailing slash is dropped, so /api/users/ and /api/users compare equal.
        return text.endsWith("/") ? text.substring(0, text.length() - 1) : text;
    }

    /** The mocked answer; buffers in the body are filled in from the context. */
    public static HttpResponse toResponse(ApiResponse mockResponse, TestContext ctx) {
        // A status of 0 counts as unset and becomes 200.
        HttpResponse response = new HttpResponse().setStatus(mockResponse.statusCode == 0 ? 200 : mockResponse.statusCode);
        if (mockResponse.headers != null) {
            for (KeyValuePair header : mockResponse.headers) {
                response.addHeader(header.key, header.value);
            }
        }
        // contentType fills Content-Type only when no header has already set it.
        if (mockResponse.contentType != null && response.getHeader("Content-Type") == null) {
            response.setHeader("Content-Type", mockResponse.contentType);
        }
        // The body is sent as UTF-8 after its buffers are replaced.
        response.setContent(Contents.utf8String(ActionRoutes.translateBuffers(mockResponse.body, ctx)));
        return response;
    }
}
