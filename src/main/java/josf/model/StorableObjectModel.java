/*
 * Carries a stored object's summary fields, with accessors generated by Lombok @Data.
 */
package josf.model;

import lombok.Data;

/** The short listing of a stored object: id, title, description and the kind of object. */
@Data
public class StorableObjectModel {
    private String id;
    private String title;
    private String description;
    private String objectType;
}
