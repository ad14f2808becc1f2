/*
 * Builds one Jackson mapper for the whole program and hands the same instance to every caller.
 * Jackson mappers are thread-safe once configured, so sharing it is sound as long as nobody
 * reconfigures it after start-up.
 */
package josf.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

/** Holds the program's shared Jackson mapper: java.time support, unknown properties ignored. */
public class ObjectMapper {

    /**
     * The class shares Jackson's simple name, so the Jackson type is written fully qualified.
     * Dates are written as ISO text rather than numbers, and objects with no properties serialise
     * as an empty object instead of failing.
     */
    private static final com.fasterxml.jackson.databind.ObjectMapper mapper = new com.fasterxml.jackson.databind.ObjectMapper()
            .registerModule(new JavaTimeModule())
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS)
            .disable(SerializationFeature.FAIL_ON_EMPTY_BEANS);

    private ObjectMapper() {}

    public static com.fasterxml.jackson.databind.ObjectMapper getMapper() {
        return mapper;
    }
}
