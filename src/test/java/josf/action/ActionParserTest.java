/*
 * Checks that the action parser, built from a list holding one annotated action class, finds that
 * action by id and fills in any option the caller leaves unset from the chosen sub-action's
 * declared initial values. The first test passes a mutable option list and checks afterwards that
 * the list is unchanged. The second test covers three cases: a sub-action id that declares no
 * options, a null sub-action id, and an action id that no class declares.
 */
package josf.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import josf.action.common.CommonAction;
import josf.action.common.CommonObject;

public class ActionParserTest {

    /**
     * The five options cover the conversions the first test checks: a padded boolean string that
     * still becomes true, an integer, a plain string, an integer option whose initial value is not
     * a number, and a blank string. Only flag, count and text appear in the expected map, so the
     * last two produce no option.
     */
    @JosfAction(actionId = "demo", name = "Demo", category = "Test", subActions = {
            @JosfSubAction(subActionId = "sub", name = "Sub", options = {
                    @JosfActionOption(name = "flag", type = Boolean.class, initialValue = " TRUE "),
                    @JosfActionOption(name = "count", type = Integer.class, initialValue = "5"),
                    @JosfActionOption(name = "text", type = String.class, initialValue = "x"),
                    @JosfActionOption(name = "broken", type = Integer.class, initialValue = "abc"),
                    @JosfActionOption(name = "blank", type = String.class, initialValue = " ")})})
    public static class Demo extends CommonAction {
        @Override
        public void execute() {
            setResult(Status.PASS, "done");
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private final ActionParser parser = new ActionParser((List) List.of(Demo.class));

    private static Map<String, Object> byName(List<josf.action.web.JosfActionOption> options) {
        // Null values become the string "null" because Collectors.toMap throws on a null value.
        // Two options with the same name would also make it throw.
        return options.stream().collect(Collectors.toMap(o -> o.name, o -> o.value == null ? "null" : o.value));
    }

    @Test
    public void unsetOptionsGetTheSubActionsInitialValues() {
        List<josf.action.web.JosfActionOption> given = new ArrayList<>(List.of(
                new josf.action.web.JosfActionOption("flag", null), new josf.action.web.JosfActionOption("count", 7)));
        CommonObject object = new CommonObject("o");
        BaseAction action = parser.parse("demo", "sub", object, new TestData("d"), given, null);

        // count keeps the given 7 instead of the initial 5. flag was given as null, so it takes
        // the initial " TRUE ", which is trimmed and converted to true.
        assertEquals(Map.of("flag", true, "count", 7, "text", "x"), byName(action.getOptions()));
        // The caller's list still has two entries and flag is still null, so the defaults go into
        // the parser's own list and not into the one given.
        assertEquals(2, given.size());
        assertNull(given.get(0).value);
        assertSame(object, action.getObject());
        assertEquals("d", action.getData().getData());
    }

    @Test
    public void otherSubActionOrUnknownIdGetsNoDefaults() {
        assertTrue(parser.parse("demo", "other", new CommonObject(), null, null, null).getOptions().isEmpty());
        assertTrue(parser.parse("demo", null, new CommonObject(), null, null, null).getOptions().isEmpty());
        // If parse returns normally, control falls through to the AssertionError at the end.
        try {
            parser.parse("nope", "", new CommonObject(), null, null, null);
        } catch (IllegalArgumentException expected) {
            assertEquals("Action with id `nope` not found", expected.getMessage());
            return;
        }
        throw new AssertionError("no exception");
    }
}
