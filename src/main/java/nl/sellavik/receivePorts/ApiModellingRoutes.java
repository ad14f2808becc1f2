/*
 * Handles HTTP routes for modelling and sending API requests. send reads host, resource and
 * request from the body, finds the test context in Starter.contextMap by ctxId, and builds a
 * SendableRequest. translateSendableRequestBuffers then fills in buffers and assembles the URL,
 * and sendRequest performs the call with Apache HttpClient and returns an ApiResponse. pathParser,
 * jsonPathGenerator and xPathGenerator keep no state and only analyse their input. Every answer,
 * success or error, goes out through respond, with errors as ErrorResponse bodies under 404, 422
 * or 500.
 */
package nl.sellavik.receivePorts;

import com.fasterxml.jackson.databind.JsonNode;
import com.jayway.jsonpath.JsonPath;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

import josf.model.KeyValuePair;
import josf.model.apiModelling.Host;
import josf.model.apiModelling.Request;
import josf.model.apiModelling.Resource;
import josf.model.apiModelling.SendableRequest;
import josf.model.apiModelling.components.ApiResponse;
import josf.model.apiModelling.components.Authorization;
import josf.test.TestContext;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.jsoup.nodes.Attribute;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;

import webApp.Starter;

/** Sends modelled API requests and helps to model them (path parsing, JSONPath and XPath lists). */
public class ApiModellingRoutes {

    /**
     * Captures the name inside braces, with no slash or closing brace in it;
     * /users/{id}/orders/{orderId} yields id and orderId.
     */
    private static final Pattern PATH_PARAMETER = Pattern.compile("\\{([^}/]+)}");
    /**
     * Thirty seconds, used alike for connecting, for reading and for waiting on a connection.
     */
    private static final int TIMEOUT_MS = 30 * 1000;
    private static Logger LOG = Logger.getLogger(ApiModellingRoutes.class.getName());

    /**
     * Ends the response, so each handler path must call it exactly once; bodies are pretty-printed
     * JSON sent as UTF-8.
     */
    private static void respond(RoutingContext routingContext, int statusCode, Object body) {
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(body));
    }

    /**
     * A copy of the request with the buffers of the context filled in, and its `url` built from the
     * host's URL, the path with its {parameters} and the query parameters.
     */
    public static SendableRequest translateSendableRequestBuffers(Host host, SendableRequest request, TestContext ctx) {
        // Builds a new object field by field and never writes to the given request, so the
        // caller's copy keeps its buffer placeholders.
        SendableRequest translated = new SendableRequest();
        translated.requestId = request.requestId;
        translated.title = request.title;
        translated.method = request.method;
        translated.reuseAuthentication = request.reuseAuthentication;
        // The Host's URL wins over the request's own host whenever it is set.
        translated.host = translate(host.url != null ? host.url : request.host, ctx);
        translated.path = translate(request.path, ctx);
        translated.pathParameters = translate(request.pathParameters, ctx);
        translated.queryParameters = translate(request.queryParameters, ctx);
        translated.headers = translate(request.headers, ctx);
        translated.attachment = translate(request.attachment, ctx);
        String body = request.body;
        // Text that starts with a brace or bracket after trimming is taken as JSON and goes
        // through translateBuffersForJson; anything else is translated as plain text.
        if (body != null && (body.trim().startsWith("{") || body.trim().startsWith("[")))
            translated.body = ActionRoutes.translateBuffersForJson(body, ctx);
        else
            translated.body = translate(body, ctx);
        // Authorization is copied only when present; its type is kept as is, and only its values
        // are translated.
        if (request.authorization != null) {
            Authorization authorization = new Authorization();
            authorization.type = request.authorization.type;
            authorization.username = translate(request.authorization.username, ctx);
            authorization.password = translate(request.authorization.password, ctx);
            authorization.token = translate(request.authorization.token, ctx);
            authorization.key = translate(request.authorization.key, ctx);
            authorization.value = translate(request.authorization.value, ctx);
            translated.authorization = authorization;
        }

        String path = translated.path == null ? "" : translated.path;
        // Substitution runs on the translated path with encoded values: /users/{id} with id a b
        // gives /users/a%20b. A parameter with no placeholder in the path changes nothing.
        for (KeyValuePair parameter : translated.pathParameters)
            path = path.replace("{" + parameter.key + "}", encode(parameter.value));
        // Trailing slashes of the host are dropped and a slash is added only when the path lacks
        // one, so host x/ with path users gives x/users, never x//users.
        StringBuilder url = new StringBuilder(translated.host == null ? "" : translated.host.replaceAll("/+$", ""));
        if (!path.isEmpty() && !path.startsWith("/")) url.append('/');
        url.append(path);
        // A query already in the path is continued with ampersands: path /a?x=1 plus y=2 gives
        // /a?x=1&y=2.
        String separator = url.indexOf("?") < 0 ? "?" : "&";
        for (KeyValuePair parameter : translated.queryParameters) {
            url.append(separator).append(encode(parameter.key)).append('=').append(encode(parameter.value));
            separator = "&";
        }
        translated.url = url.toString();
        return translated;
    }

    private static String translate(String text, TestContext ctx) {
        return ActionRoutes.translateBuffers(text, ctx, false);
    }

    private static List<KeyValuePair> translate(List<KeyValuePair> pairs, TestContext ctx) {
        List<KeyValuePair> translated = new ArrayList<>();
        // A null list becomes an empty one, so sendRequest and the URL builder can loop without
        // null checks.
        if (pairs == null) return translated;
        for (KeyValuePair pair : pairs) {
            translated.add(new KeyValuePair(translate(pair.key, ctx), translate(pair.value, ctx)));
        }
        return translated;
    }

    private static String encode(String value) {
        // URLEncoder writes spaces as plus signs, which this turns into %20; a literal plus is
        // already %2B by then, so only spaces are affected. Null encodes as empty.
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    /**
     * Sends the (translated) request with the context's SSL context and answers the response.
     * Timeouts surface as SocketTimeoutException / ConnectTimeoutException, a missing attachment
     * as FileNotFoundException.
     */
    public static ApiResponse sendRequest(SendableRequest request, TestContext ctx) throws IOException {
        // Falls back to the default SSL context when the test context has none.
        SSLContext sslContext = ctx.getSslContext() != null ? ctx.getSslContext() : SSLContexts.createDefault();
        RequestConfig config = RequestConfig.custom()
                .setConnectTimeout(TIMEOUT_MS).setSocketTimeout(TIMEOUT_MS).setConnectionRequestTimeout(TIMEOUT_MS).build();

        // Expects a request already passed through translateSendableRequestBuffers, since that is
        // what sets url and non-null header lists.
        RequestBuilder builder = RequestBuilder.create(request.method.name()).setUri(request.url);
        String contentType = null;
        for (KeyValuePair header : request.headers) {
            builder.addHeader(header.key, header.value);
            // Headers are compared case-insensitively, and the last content-type header decides
            // the entity's type.
            if ("content-type".equalsIgnoreCase(header.key)) contentType = header.value;
        }
        Authorization authorization = request.authorization;
        if (authorization != null && authorization.type != null) {
            // The type is matched case-insensitively. setHeader replaces any header of the same
            // name given in the header list, and an unknown type adds nothing.
            switch (authorization.type.toUpperCase()) {
                case "BASIC" -> builder.setHeader("Authorization", "Basic " + Base64.getEncoder().encodeToString(
                        (authorization.username + ":" + authorization.password).getBytes(StandardCharsets.UTF_8)));
                case "BEARER" -> builder.setHeader("Authorization", "Bearer " + authorization.token);
                case "API_KEY" -> builder.setHeader(authorization.key, authorization.value);
                default -> { }
            }
        }
        // An attachment takes precedence, so a body sent alongside it is ignored; a missing file
        // fails before any connection is made.
        if (request.attachment != null && !request.attachment.isEmpty()) {
            File attachment = new File(request.attachment);
            if (!attachment.isFile()) throw new FileNotFoundException("Attachment not found: " + request.attachment);
            builder.setEntity(new FileEntity(attachment, contentType == null ? ContentType.APPLICATION_OCTET_STREAM : ContentType.parse(contentType)));
        } else if (request.body != null && !request.body.isEmpty()) {
            // Without a content-type header the body goes as UTF-8 plain text.
            ContentType bodyType = contentType == null ? ContentType.create("text/plain", StandardCharsets.UTF_8) : ContentType.parse(contentType);
            // A declared type without a charset gets UTF-8, so application/json is sent as
            // application/json; charset=UTF-8.
            if (bodyType.getCharset() == null) bodyType = bodyType.withCharset(StandardCharsets.UTF_8);
            builder.setEntity(new StringEntity(request.body, bodyType));
        }

        // A new client is built and closed for every request, so no connections are kept between
        // calls.
        try (CloseableHttpClient client = HttpClients.custom().setSSLContext(sslContext).setDefaultRequestConfig(config).build()) {
            // Timing starts just before execute and stops after the body is read, so it includes
            // connecting and downloading.
            Instant start = Instant.now();
            try (CloseableHttpResponse response = client.execute(builder.build())) {
                ApiResponse apiResponse = new ApiResponse();
                apiResponse.statusCode = response.getStatusLine().getStatusCode();
                apiResponse.statusLine = response.getStatusLine().toString();
                for (Header header : response.getAllHeaders()) {
                    apiResponse.headers.add(new KeyValuePair(header.getName(), header.getValue()));
                }
                HttpEntity entity = response.getEntity();
                if (entity != null) {
                    apiResponse.contentType = entity.getContentType() == null ? null : entity.getContentType().getValue();
                    // UTF-8 is used only when the response declares no charset of its own; reading
                    // consumes the entity before the response is closed.
                    apiResponse.body = EntityUtils.toString(entity, StandardCharsets.UTF_8);
                }
                apiResponse.responseTimeMs = Duration.between(start, Instant.now()).toMillis();
                return apiResponse;
            }
        }
    }

    /**
     * Body {host, resource, request}: sends the request in the context `:ctxId` and answers
     * {sentRequest, response}.
     */
    public static void send(RoutingContext routingContext) {
        JsonObject body = routingContext.body().asJsonObject();
        // ctxId comes from the route path; an unknown context answers 404 before the body parts
        // are read.
        TestContext ctx = Starter.contextMap.get(routingContext.request().getParam("ctxId"));
        if (ctx == null) {
            respond(routingContext, 404, new ErrorResponse("0", "Test context not found", body).getErrorResponse());
            return;
        }
        try {
            // A missing part makes getJsonObject return null and the encode call throw
            // NullPointerException, which answers 422. Jackson mapping failures are IOExceptions
            // and so answer 500.
            Host host = ObjectMapper.getMapper().readValue(body.getJsonObject("host").encode(), Host.class);
            Resource resource = ObjectMapper.getMapper().readValue(body.getJsonObject("resource").encode(), Resource.class);
            Request request = ObjectMapper.getMapper().readValue(body.getJsonObject("request").encode(), Request.class);
            SendableRequest sentRequest = translateSendableRequestBuffers(host, SendableRequest.create(host, resource, request, ctx), ctx);
            ApiResponse response = sendRequest(sentRequest, ctx);
            // sentRequest shows the request after buffer translation, including the final URL.
            respond(routingContext, 200, new JsonObject().put("sentRequest", JsonObject.mapFrom(sentRequest)).put("response", JsonObject.mapFrom(response)));
        } catch (IllegalArgumentException | NullPointerException e) {
            respond(routingContext, 422, new ErrorResponse("1", "Request incorrect: " + e.getMessage(), body, e).getErrorResponse());
        } catch (IOException e) {
            // Connection failures, timeouts and a missing attachment all arrive here.
            LOG.warn("Sending failed: " + e);
            respond(routingContext, 500, new ErrorResponse("0", "Unable to send the request: " + e.getMessage(), body, e).getErrorResponse());
        }
    }

    /**
     * Splits `:path` (e.g. /users/{id}?page=1) into {path, pathParameters: [{key, value: ""}],
     * queryParameters: [{key, value}]}.
     */
    public static void pathParser(RoutingContext routingContext) {
        String full = routingContext.request().getParam("path");
        String path = full;
        JsonArray queryParameters = new JsonArray();
        // Only the first question mark splits path from query; without one there are no query
        // parameters.
        int query = full.indexOf('?');
        if (query >= 0) {
            path = full.substring(0, query);
            for (String parameter : full.substring(query + 1).split("&")) {
                if (parameter.isEmpty()) continue;
                // Splits at the first equals sign only: sort=a=b gives key sort and value a=b, and
                // a bare flag gets an empty value. Nothing is URL-decoded.
                String[] keyValue = parameter.split("=", 2);
                queryParameters.add(new JsonObject().put("key", keyValue[0]).put("value", keyValue.length > 1 ? keyValue[1] : ""));
            }
        }
        JsonArray pathParameters = new JsonArray();
        Matcher matcher = PATH_PARAMETER.matcher(path);
        while (matcher.find()) pathParameters.add(new JsonObject().put("key", matcher.group(1)).put("value", ""));
        respond(routingContext, 200, new JsonObject().put("path", path)
                .put("pathParameters", pathParameters).put("queryParameters", queryParameters));
    }

    /** Body: a JSON document. Answers [{path, value}] with the JSONPath of every value in it. */
    public static void jsonPathGenerator(RoutingContext routingContext) {
        String document = routingContext.body().asString();
        try {
            JsonNode root = ObjectMapper.getMapper().readTree(document);
            // A null tree is treated like bad JSON and answers 422.
            if (root == null) throw new IOException("No JSON body");
            List<String> paths = new ArrayList<>();
            collectJsonPaths(root, "$", paths);
            // Paths are collected from the Jackson tree, then each is read back with Jayway
            // JsonPath from a second parse to get its value; failures there are RuntimeExceptions
            // and also answer 422.
            Object parsed = com.jayway.jsonpath.Configuration.defaultConfiguration().jsonProvider().parse(document);
            JsonArray answer = new JsonArray();
            for (String path : paths) answer.add(new JsonObject().put("path", path).put("value", JsonPath.read(parsed, path)));
            respond(routingContext, 200, answer);
        } catch (IOException | RuntimeException e) {
            respond(routingContext, 422, new ErrorResponse("1", "The body is not valid JSON", document, e).getErrorResponse());
        }
    }

    private static void collectJsonPaths(JsonNode node, String path, List<String> paths) {
        if (node.isObject()) {
            Iterator<Map.Entry<String, JsonNode>> fields = node.fields();
            while (fields.hasNext()) {
                Map.Entry<String, JsonNode> field = fields.next();
                String key = field.getKey();
                // Keys that are plain identifiers use dot notation, others bracket notation with
                // quotes escaped: {"a":{"b-c":[1]}} gives $.a['b-c'][0].
                collectJsonPaths(field.getValue(), key.matches("[A-Za-z_$][A-Za-z0-9_$]*") ? path + "." + key : path + "['" + key.replace("'", "\\'") + "']", paths);
            }
        } else if (node.isArray()) {
            // Empty objects and arrays add no path, because only leaves are recorded.
            for (int i = 0; i < node.size(); i++) collectJsonPaths(node.get(i), path + "[" + i + "]", paths);
        } else {
            // Every scalar leaf is recorded, JSON null included.
            paths.add(path);
        }
    }

    /**
     * Body: an XML document. Answers [{path, value}] with the XPath of every element holding text
     * and of every attribute.
     */
    public static void xPathGenerator(RoutingContext routingContext) {
        String document = routingContext.body().asString();
        try {
            // jsoup's XML parser does not reject malformed markup, so a body that yields no
            // elements is what leads to 422; a null body parses as empty text.
            Document xml = Parser.xmlParser().parseInput(document == null ? "" : document, "");
            JsonArray answer = new JsonArray();
            // Starts from the top-level elements, so every path begins with the root's tag, as in
            // /root/item.
            for (Element element : xml.children()) collectXPaths(element, "", answer);
            if (answer.isEmpty()) throw new IllegalArgumentException("No XML elements in the body");
            respond(routingContext, 200, answer);
        } catch (IllegalArgumentException e) {
            respond(routingContext, 422, new ErrorResponse("1", "The body is not valid XML", document, e).getErrorResponse());
        }
    }

    private static void collectXPaths(Element element, String parentPath, JsonArray answer) {
        String path = parentPath + "/" + element.tagName();
        Element parent = element.parent();
        // An index is added only when same-tag siblings exist, counted from 1 as in XPath:
        // <r><i/><i/></r> gives /r/i[1] and /r/i[2], while a lone child gets none.
        if (parent != null && parent.children().stream().filter(sibling -> sibling.tagName().equals(element.tagName())).count() > 1) {
            int index = 1;
            for (Element sibling : parent.children()) {
                if (sibling == element) break;
                if (sibling.tagName().equals(element.tagName())) index++;
            }
            path += "[" + index + "]";
        }
        // Each attribute is listed as the element path plus /@ and its name, whether or not the
        // element has children.
        for (Attribute attribute : element.attributes())
            answer.add(new JsonObject().put("path", path + "/@" + attribute.getKey()).put("value", attribute.getValue()));
        // Only elements without child elements list their text, an empty one included; text of
        // elements that also have children is not listed.
        if (element.children().isEmpty())
            answer.add(new JsonObject().put("path", path).put("value", element.text()));
        for (Element child : element.children()) collectXPaths(child, path, answer);
    }
}
