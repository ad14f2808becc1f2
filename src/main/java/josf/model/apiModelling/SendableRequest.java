/*
 * Flattens a host, resource and request into one call that is ready to send: create copies their
 * parts under the override rules below, and the buffer translation fills url later. While url is
 * null, MockRecorder uses host plus path as the address.
 */
package josf.model.apiModelling;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import josf.model.KeyValuePair;
import josf.model.apiModelling.components.Authorization;
import josf.model.apiModelling.components.HttpMethod;
import josf.test.TestContext;

import lombok.Getter;
import lombok.Setter;

import webApp.Starter;

/**
 * A host, resource and request merged into one call. `url` is the full address, built when the
 * buffers of the request are translated (ApiModellingRoutes.translateSendableRequestBuffers).
 */
@Getter
@Setter
public class SendableRequest {
    public String requestId;
    public String title;
    public HttpMethod method = HttpMethod.GET;
    public String host;
    public String path;
    public String url;
    public List<KeyValuePair> pathParameters = new ArrayList<>();
    public List<KeyValuePair> queryParameters = new ArrayList<>();
    public List<KeyValuePair> headers = new ArrayList<>();
    public String body;
    public String attachment;
    public Authorization authorization;
    /**
     * create never sets this, so it stays false unless something sets it later.
     */
    public boolean reuseAuthentication;

    /**
     * Headers of host, resource and request are joined in that order (a later key replaces an
     * earlier one); the request's authorization wins over the host's; an attachment is taken from
     * the project's file-repository.
     */
    public static SendableRequest create(Host host, Resource resource, Request request, TestContext ctx) {
        SendableRequest sendable = new SendableRequest();
        sendable.requestId = request.id;
        sendable.title = request.title;
        if (resource.method != null) sendable.method = resource.method;
        sendable.host = host.url;
        sendable.path = resource.path;
        addAll(sendable.headers, host.headers);
        addAll(sendable.headers, resource.headers);
        addAll(sendable.headers, request.headers);
        addAll(sendable.pathParameters, request.pathParameters);
        addAll(sendable.queryParameters, request.queryParameters);
        sendable.body = request.body;
        sendable.authorization = request.authorization != null ? request.authorization : host.authorization;
        // A null or empty attachment leaves the field null; a name such as data.json becomes the
        // project location followed by file-repository/data.json.
        if (request.attachment != null && !request.attachment.isEmpty()) {
            String location = Starter.getWorkspace().getProject(ctx.getProjectId()).getLocation();
            sendable.attachment = Paths.get(location, "file-repository", request.attachment).toString();
        }
        return sendable;
    }

    private static void addAll(List<KeyValuePair> into, List<KeyValuePair> from) {
        if (from == null) return;
        for (KeyValuePair pair : from) {
            // Keys compare ignoring case: host Accept=json followed by request accept=xml leaves
            // only accept=xml, moved to the end, and a repeated key within one list keeps its last
            // value. A pair with a null key is always added and never replaced.
            into.removeIf(existing -> existing.key != null && existing.key.equalsIgnoreCase(pair.key));
            // Adds a copy, so editing the sendable's pairs leaves the host, resource and request
            // untouched.
            into.add(new KeyValuePair(pair.key, pair.value));
        }
    }
}
