package nl.sellavik.test.action;

import java.util.ArrayList;
import java.util.List;

/**
 * An installed action as shown to the front end and the AI prompts: what its {@code JosfAction}
 * annotation tells, with its sub actions and options.
 */
public class ExposableJosfAction {
    public String actionId;
    public String name;
    public String description;
    public String extendedDescription;
    public String category;
    public String icon;
    public String actionPack;
    public int version;
    public boolean requiresLicence;
    public List<Option> options = new ArrayList<>();
    public List<SubAction> subActions = new ArrayList<>();

    /** A sub action: its id, name, description and options. */
    public static class SubAction {
        public String subActionId;
        public String name;
        public String description;
        public List<Option> options = new ArrayList<>();
    }

    /** An option: name, value type (Boolean, Integer or String), initial value and description. */
    public static class Option {
        public String name;
        public String type;
        public String initialValue;
        public String description;
    }
}
