package josf.mcp;

import io.vertx.core.json.DecodeException;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

/**
 * Calls an MCP server over the Streamable HTTP transport: JSON-RPC 2.0, one POST
 * per message, the answer as plain JSON or as one frame of an SSE reply.
 * <p>
 * JOSF plays exactly one role: the client.
 */
public class McpHttpClient implements AutoCloseable {

  /**
   * The protocol version this client asks for at the handshake.
   */
  public static final String PROTOCOL_VERSION = "2025-06-18";

  private static final String SESSION_HEADER = "Mcp-Session-Id";

  private static final String VERSION_HEADER = "MCP-Protocol-Version";

  private final URI endpoint;

  private final Map<String, String> headers;

  private final Duration timeout;

  private final HttpClient http;

  private final AtomicLong ids = new AtomicLong();

  private String sessionId;

  private String protocolVersion;

  public McpHttpClient(URI endpoint, Map<String, String> headers, Duration timeout) {
    this.endpoint = endpoint;
    // The caller's map is copied, so later changes to it do not reach this client; the copy keeps
    // the caller's order of headers.
    this.headers = new LinkedHashMap<>(headers);
    this.timeout = timeout;
    // The same duration bounds the connect and each whole request. Redirects are followed except
    // from HTTPS to HTTP.
    this.http = HttpClient.newBuilder()
      .connectTimeout(timeout)
      .followRedirects(HttpClient.Redirect.NORMAL)
      .build();
  }

  /**
   * Opens the session. Some servers do not hand out a session id, in which case none is kept.
   */
  public JsonObject initialize(String clientVersion) {
    JsonObject result = request("initialize", new JsonObject()
      .put("protocolVersion", PROTOCOL_VERSION)
      .put("capabilities", new JsonObject())
      .put("clientInfo", new JsonObject().put("name", "JOSF").put("version", clientVersion)));
    // From here on every request carries this version in its header. The initialize request itself
    // goes without one, since the field is still null then. A server that names no version leaves
    // the one asked for.
    this.protocolVersion = result.getString("protocolVersion", PROTOCOL_VERSION);
    // This must come after the version is set, so the notification carries it. It has no id, so no
    // answer body is read.
    send(new JsonObject().put("jsonrpc", "2.0").put("method", "notifications/initialized"), null);
    return result;
  }

  /**
   * Lists every tool the server offers, following the pagination cursor.
   */
  public JsonArray listTools() {
    JsonArray all = new JsonArray();
    String cursor = null;
    do {
      JsonObject page = request("tools/list", cursor == null ? new JsonObject() : new JsonObject().put("cursor", cursor));
      page.getJsonArray("tools", new JsonArray()).forEach(all::add);
      cursor = page.getString("nextCursor");
    } while (cursor != null && !cursor.isBlank());
    return all;
  }

  /**
   * Calls one tool. The result is returned as it was: the caller reads {@code result.content}.
   */
  public JsonObject callTool(String name, JsonObject arguments) {
    return request("tools/call", new JsonObject().put("name", name).put("arguments", arguments));
  }

  /**
   * The text of a tool result. It is built from the text blocks of {@code content} when
   * there are any, and from the {@code structuredContent} otherwise.
   */
  public static String text(JsonObject result) {
    StringBuilder text = new StringBuilder();
    for (Object block : result.getJsonArray("content", new JsonArray())) {
      if (block instanceof JsonObject item && "text".equals(item.getString("type"))) {
        if (!text.isEmpty()) {
          text.append('\n');
        }
        text.append(item.getString("text", ""));
      }
    }
    // This is used only when no text block gave any text. Vert.x renders a JSON object or array
    // here as its encoded JSON.
    if (text.isEmpty() && result.getValue("structuredContent") != null) {
      return String.valueOf(result.getValue("structuredContent"));
    }
    return text.toString();
  }

  /**
   * Sends {@code DELETE} with the session id, so that the server can forget the session.
   * A server that does not accept it is ignored.
   */
  @Override
  public void close() {
    // Without a session id there is nothing for the server to forget, so no DELETE is sent.
    if (sessionId == null) {
      return;
    }
    try {
      HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint).timeout(timeout).DELETE();
      headers(builder);
      http.send(builder.build(), HttpResponse.BodyHandlers.discarding());
    } catch (IOException | RuntimeException ignoredErrors) {
      /* The teardown goes unheeded. */
    } catch (InterruptedException interrupt) {
      Thread.currentThread().interrupt();
    }
    // This is cleared even when the DELETE failed, so a second close sends nothing.
    sessionId = null;
  }

  private JsonObject request(String method, JsonObject parameters) {
    // Ids start at 1 and never repeat within this client, even across threads.
    long id = ids.incrementAndGet();
    JsonObject message = new JsonObject().put("jsonrpc", "2.0").put("id", id).put("method", method)
      .put("params", parameters);
    JsonObject answer = send(message, id);
    JsonObject error = answer.getJsonObject("error");
    if (error != null) {
      // When the error has no message, its whole encoded JSON goes into the exception instead.
      throw new McpException(method + " failed: " + error.getString("message", error.encode()));
    }
    // A reply without a result counts as an empty result, not as a failure.
    return answer.getJsonObject("result", new JsonObject());
  }

  /**
   * One POST, one answer. A notification has no id, so it has no answer either.
   */
  private JsonObject send(JsonObject message, Long expectedId) {
    HttpRequest.Builder builder = HttpRequest.newBuilder(endpoint).timeout(timeout)
      .header("Content-Type", "application/json")
      .header("Accept", "application/json, text/event-stream")
      .POST(HttpRequest.BodyPublishers.ofString(message.encode()));
    headers(builder);
    HttpResponse<Stream<String>> response;
    try {
      // The body is read line by line, so an event stream can be answered from before the server
      // closes it. The stream is closed by the try below, which also drops unread lines.
      response = http.send(builder.build(), HttpResponse.BodyHandlers.ofLines());
    } catch (IOException couldNotReach) {
      throw new McpException("The MCP server at " + endpoint + " cannot be reached: " + couldNotReach.getMessage(), couldNotReach);
    } catch (InterruptedException interrupted) {
      Thread.currentThread().interrupt();
      throw new McpException("Interrupted while calling the MCP server", interrupted);
    }
    try (Stream<String> body = response.body()) {
      // The id is taken from every response, error responses too, and a newer one replaces the
      // older.
      response.headers().firstValue(SESSION_HEADER).ifPresent(value -> this.sessionId = value);
      int status = response.statusCode();
      if (status == 401 || status == 403) {
        /* The body may name what is wrong, the wrong rights as well as a bad token.
           Without that, the token of this connection is the thing to question. */
        String named = errorMessage(String.join("\n", body.limit(50).toList()));
        throw new McpException(named != null
          ? "The MCP server refused the call (HTTP " + status + "): " + named
          : "The MCP server refused the token (HTTP " + status + "): check the token of this connection and its rights.");
      }
      if (status >= 400) {
        // Only the first 20 lines are read. The detail is then cut to 300 characters.
        String detail = String.join("\n", body.limit(20).toList());
        throw new McpException("The MCP server answered HTTP " + status + (detail.isBlank() ? "" : (": " + cut(detail))));
      }
      // A notification expects no answer, so its body is left unread whatever the content type.
      if (expectedId == null) {
        return new JsonObject();
      }
      String contentType = response.headers().firstValue("Content-Type").orElse("");
      // startsWith also matches a type with parameters, such as "text/event-stream;
      // charset=utf-8". Any other type is parsed as one JSON object.
      return contentType.startsWith("text/event-stream")
        ? fromEventStream(body.iterator(), expectedId)
        : parse(String.join("\n", body.toList()));
    }
  }

  /**
   * Collects the frames of the reply stream and returns the one that carries the answer
   * to the given id. Notifications and requests meant for somebody else go unheeded.
   */
  static JsonObject fromEventStream(Iterator<String> lines, long expectedId) {
    StringBuilder frame = new StringBuilder();
    while (lines.hasNext()) {
      String line = lines.next();
      // Several data lines of one frame are joined with newlines. Other fields such as event, id
      // and comment lines are skipped.
      if (line.startsWith("data:")) {
        frame.append(frame.isEmpty() ? "" : "\n").append(line.substring("data:".length()).stripLeading());
      } else if (line.isEmpty() && !frame.isEmpty()) {
        JsonObject message = parse(frame.toString());
        frame.setLength(0);
        // Frames for other ids, and notifications without an id, are dropped and reading goes on.
        if (message.containsKey("id") && expectedId == message.getLong("id", -1L)) {
          return message;
        }
      }
    }
    // A last frame that the stream ended without a blank line after still counts.
    if (!frame.isEmpty()) {
      JsonObject message = parse(frame.toString());
      if (expectedId == message.getLong("id", -1L)) {
        return message;
      }
    }
    throw new McpException("The MCP server closed its event stream without an answer");
  }

  private void headers(HttpRequest.Builder builder) {
    // Configured headers go first; the session and version headers are added after them.
    headers.forEach(builder::header);
    if (sessionId != null) {
      builder.header(SESSION_HEADER, sessionId);
    }
    if (protocolVersion != null) {
      builder.header(VERSION_HEADER, protocolVersion);
    }
  }

  private static JsonObject parse(String text) {
    try {
      return new JsonObject(text);
    } catch (DecodeException notJson) {
      throw new McpException("The MCP server answered something that is not JSON: " + cut(text), notJson);
    }
  }

  /**
   * The message of a JSON-RPC error in a body the server sent with an error status, or
   * nothing when the body is not that.
   */
  static String errorMessage(String body) {
    try {
      // A message that is not a string throws ClassCastException, and that also yields null.
      Object error = new JsonObject(body.strip()).getValue("error");
      String message = error instanceof JsonObject object ? object.getString("message") : null;
      // A blank message counts as none, so the caller falls back to questioning the token.
      return message == null || message.isBlank() ? null : cut(message);
    } catch (DecodeException | ClassCastException notTheShapeWeKnow) {
      return null;
    }
  }

  private static String cut(String text) {
    String strip = text.strip();
    // For example, a 450-character text becomes its first 300 characters plus "…", 301 in all.
    return strip.length() > 300 ? strip.substring(0, 300) + "…" : strip;
  }

  /**
   * The call to the server went wrong: unreachable, refused, or answering no
   * protocol.
   */
  public static class McpException extends RuntimeException {

    public McpException(String message) {
      super(message);
    }

    public McpException(String message, Throwable cause) {
      super(message, cause);
    }
  }
}
