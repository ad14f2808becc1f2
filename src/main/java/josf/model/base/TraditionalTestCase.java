/*
 * Maps a stored test case to typed fields while keeping every other field. Jackson passes each
 * JSON field that has no member to setOther, which collects them in insertion order, and getOther
 * writes them back out at the top level. A read-map-write round trip, such as ModelFolder.save,
 * therefore keeps those extra fields.
 */
package josf.model.base;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import josf.model.testStep.TestStep;

import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;

/**
 * A traditional test case, stored as {@code traditional/<folders>/<id>/test-case.json}. Fields without a member here
 * (preCondition, origin, dataDrivenStorageId, ...) are kept as they are.
 */
@Data
public class TraditionalTestCase {
    public String id;
    public String title;
    public String description;
    public List<String> tags = new ArrayList<>();
    public TestStep[] steps = new TestStep[0];
    public PostCondition postCondition;
    public boolean skip;

    /**
     * Lombok accessors are turned off here, so the only accessors for the map are the Jackson ones
     * below.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private Map<String, Object> other = new LinkedHashMap<>();

    @JsonAnyGetter
    public Map<String, Object> getOther() {
        return other;
    }

    @JsonAnySetter
    public void setOther(String key, Object value) {
        other.put(key, value);
    }
}
