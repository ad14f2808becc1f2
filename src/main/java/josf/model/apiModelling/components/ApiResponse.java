/*
 * Holds the answer to a sent request: its status code and line, headers, content type, body text
 * and response time in milliseconds.
 */
package josf.model.apiModelling.components;

import java.util.ArrayList;
import java.util.List;

import josf.model.KeyValuePair;

import lombok.Getter;
import lombok.Setter;

/** The answer to a sent request. */
@Getter
@Setter
public class ApiResponse {
    public int statusCode;
    public String statusLine;
    public List<KeyValuePair> headers = new ArrayList<>();
    public String contentType;
    public String body;
    public long responseTimeMs;
}
