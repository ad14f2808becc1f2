/*
 * Lists the HTTP methods a resource can use.
 */
package josf.model.apiModelling.components;

/** The HTTP method of a resource. */
public enum HttpMethod {
    GET, POST, PUT, PATCH, DELETE, HEAD, OPTIONS
}
