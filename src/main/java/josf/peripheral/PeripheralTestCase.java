/*
 * Holds the parsed form of a Peripheral test case file as a tree of Lombok data classes that
 * Jackson fills, skipping unknown keys at every level. Title, goal, guardrails and requirement
 * text are read through the TextOrLines deserializer. Lists, maps and the nested requirements and
 * settings objects start out empty, so a key missing from the file leaves an empty container
 * rather than null; actionSet, recording, praLevel and the strings stay null when absent.
 */
package josf.peripheral;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import lombok.Data;

/**
 * Parsed content of a Peripheral test case file. Lenient (ignores unknown fields).
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class PeripheralTestCase {

    private String id;

    @JsonDeserialize(using = TextOrLines.class)
    private String title;

    private List<String> tags = new ArrayList<>();

    @JsonDeserialize(using = TextOrLines.class)
    private String goal;

    @JsonDeserialize(using = TextOrLines.class)
    private String guardrails;

    private List<String> guardrailTemplateIds = new ArrayList<>();
    private String praLevel;

    private List<DataSource> data = new ArrayList<>();     // data-driven storage references

    /** The base steps. */
    private List<LogicalStep> baseSteps = new ArrayList<>();

    /**
     * A primitive, so it reads as false when the file omits it.
     */
    private boolean exploratory;

    /** The test plan entries. */
    private List<PlannedTestCase> testPlan = new ArrayList<>();

    private Requirements requirements = new Requirements();

    private Map<String, Object> actionSet;

    /**
     * LinkedHashMap keeps the keys in the order they appear in the file.
     */
    private Map<String, List<String>> applicationTools = new LinkedHashMap<>();

    /**
     * Both limits are boxed Integers, so an omitted limit stays null rather than becoming 0.
     */
    private Overrides settings = new Overrides();

    private RecordingMode recording;

    /** An instruction: either free text, or a template id with its values. */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class LogicalStep {
        private String text;
        private String templateId;
        private Map<String, String> values = new LinkedHashMap<>();

        /**
         * Builds a free-text step, leaving templateId null and values empty.
         */
        public static LogicalStep text(String text) {
            LogicalStep s = new LogicalStep();
            s.setText(text);
            return s;
        }

        /**
         * Copies values into a new LinkedHashMap, keeping its order, so later edits to the
         * caller's map do not reach the step; a null map throws NullPointerException.
         */
        public static LogicalStep template(String templateId, Map<String, String> values) {
            LogicalStep s = new LogicalStep();
            s.setTemplateId(templateId);
            s.setValues(new LinkedHashMap<>(values));
            return s;
        }
    }

    /** One dataset selection: a storage id and the selected rows. */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class DataSource {
        private String dataDrivenStorageId;
        private List<String> rows = new ArrayList<>();
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Overrides {
        private Integer maxAttemptsPerStep;
        private Integer maxFailedAttemptsPerTestCase;
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Requirements {
        @JsonDeserialize(using = TextOrLines.class)
        private String text;
        private List<String> fileIds = new ArrayList<>();
        private List<TicketRef> tickets = new ArrayList<>();
    }

    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TicketRef {
        private String connectionId;
        private String key;
    }

    /** A test-plan entry. */
    @Data
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class PlannedTestCase {
        private String id;
        private String title;
        private String purpose;
        private String rationale;
        private List<LogicalStep> steps = new ArrayList<>();
        /**
         * Defaults to false when the entry omits it.
         */
        private boolean withoutBaseSteps;
        private String source;
        private String runId;
        /**
         * A primitive int, so an entry without an order reads as 0.
         */
        private int order;
    }
}
