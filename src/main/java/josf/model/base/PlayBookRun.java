/*
 * Mirrors the stored result of a play book run as nested lists: play list runs hold test cases,
 * feature runs and peripheral runs, and feature runs hold scenarios, then step definition data,
 * then steps. The start and end time stamps are kept as plain strings. Every list starts empty, so
 * a run with nothing in it serializes as empty arrays instead of null.
 */
package josf.model.base;

import java.util.ArrayList;
import java.util.List;

import josf.model.testStep.TestStep;

import lombok.Data;

/** One run of a play book: per play list the test cases, features and peripheral runs it ran, with their results. */
@Data
public class PlayBookRun {
    public String id;
    public String playBookId;
    public String name;
    public String description;
    public String dateTimeStamp;
    public String endDateTimeStamp;
    public List<PlayListRun> playListRuns = new ArrayList<>();

    @Data
    public static class PlayListRun {
        public List<TraditionalTestCase> testCases = new ArrayList<>();
        public List<FeatureRun> features = new ArrayList<>();
        public List<PeripheralRun> peripheral = new ArrayList<>();
    }

    @Data
    public static class FeatureRun {
        public List<ScenarioRun> scenarios = new ArrayList<>();
    }

    @Data
    public static class ScenarioRun {
        public List<StepDefinitionRunData> stepDefinitionRunDatas = new ArrayList<>();
    }

    @Data
    public static class StepDefinitionRunData {
        public List<TestStep> steps = new ArrayList<>();
    }
}
