/*
 * Plain public fields: ConditionType wraps the condition kind, and each iteration's steps sit in a
 * TrackingGroup, with one more TrackingGroup for the else clause.
 */
package josf.model.testStep;

/**
 * The condition of a step group: its kind ({@code conditionType.value}, e.g. "datasheet"), the
 * steps run per iteration and the else clause.
 */
public class GroupCondition {
    public ConditionType conditionType;
    public TrackingGroup[] listOfIterations;
    public TrackingGroup elseClause;

    /** The kind of condition, e.g. value "datasheet". */
    public static class ConditionType {
        public String value;
    }
}
