/*
 * Stand-in for a separately built action pack (a plug-in jar of actions loaded by
 * josf.packs.ActionPack from the packs folder). It holds only the web actions the program names
 * (web-navigate, web-click, web-type, web-select, web-verify with its comparison sub actions,
 * web-wait with web-wait-timed-pause, web-set-variable, web-execute-javascript) and does their
 * work through Selenium.
 */
package standin.actionpack;

import java.math.BigDecimal;
import java.net.URI;

import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.Select;

import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.JosfSubAction;
import josf.action.Status;
import josf.action.web.WebAction;

public class WebActions {

    static final String PACK = "Stand-in web pack";

    /** The value of the step's object field as given (a URL, a number, a text), or "". */
    static String objectValue(WebAction action) {
        var strategy = action.getWebObject().getObjectStrategy();
        return strategy == null || strategy.getStrategy() == null ? "" : strategy.getStrategy();
    }

    static String data(WebAction action) {
        return action.getData() == null || action.getData().getData() == null ? "" : action.getData().getData();
    }

    /** The text of an element, or for a form field its value. */
    static String textOf(WebElement element) {
        String tag = element.getTagName().toLowerCase();
        if (tag.equals("input") || tag.equals("textarea") || tag.equals("select")) {
            String value = element.getDomProperty("value");
            return value == null ? "" : value;
        }
        return element.getText();
    }

    @JosfAction(actionId = "web-navigate", name = "Navigate", category = "Web", actionPack = PACK,
            description = "Opens a URL (object field, or test data) in the browser; a relative URL is resolved against the current page.")
    public static class Navigate extends WebAction {
        @Override
        public void execute() {
            String url = objectValue(this).isBlank() ? data(this) : objectValue(this);
            String current = getWebAUT().getWebDriver().getCurrentUrl();
            String target = current != null && current.startsWith("http") ? URI.create(current).resolve(url.strip()).toString() : url.strip();
            getWebAUT().getWebDriver().get(target);
            setResult(Status.PASS, "Navigated to " + target);
        }
    }

    @JosfAction(actionId = "web-click", name = "Click", category = "Web", actionPack = PACK,
            description = "Clicks the element the locator finds.")
    public static class Click extends WebAction {
        @Override
        public void execute() {
            getWebObject().getWebElement().click();
            setResult(Status.PASS, "Clicked " + getWebObject().getObjectStrategy());
        }
    }

    @JosfAction(actionId = "web-type", name = "Type", category = "Web", actionPack = PACK,
            description = "Types the test data into the element the locator finds.")
    public static class Type extends WebAction {
        @Override
        public void execute() {
            getWebObject().getWebElement().sendKeys(data(this));
            setResult(Status.PASS, String.format("Typed `%s` into %s", data(this), getWebObject().getObjectStrategy()));
        }
    }

    @JosfAction(actionId = "web-select", name = "Select", category = "Web", actionPack = PACK,
            description = "Picks the option whose visible text is the test data in the select element the locator finds; FAIL when there is none.")
    public static class SelectOption extends WebAction {
        @Override
        public void execute() {
            Select select = new Select(getWebObject().getWebElement());
            try {
                select.selectByVisibleText(data(this));
                setResult(Status.PASS, String.format("Selected `%s` in %s", data(this), getWebObject().getObjectStrategy()));
            } catch (NoSuchElementException noOption) {
                setResult(Status.FAIL, String.format("No option `%s` in %s", data(this), getWebObject().getObjectStrategy()));
            }
        }
    }

    @JosfAction(actionId = "web-verify", name = "Verify", category = "Web", actionPack = PACK,
            description = "Without a sub action: the element exists and, when test data is given, its text (or field value) equals the test data. "
                    + "The sub actions compare the object value with the test data, no browser needed.",
            subActions = {
                    @JosfSubAction(subActionId = "web-verify-is-equal-to", name = "Is equal to"),
                    @JosfSubAction(subActionId = "web-verify-contains", name = "Contains"),
                    @JosfSubAction(subActionId = "web-verify-is-greater-than", name = "Is greater than"),
                    @JosfSubAction(subActionId = "web-verify-is-greater-than-or-equal-to", name = "Is greater than or equal to"),
                    @JosfSubAction(subActionId = "web-verify-is-less-than", name = "Is less than"),
                    @JosfSubAction(subActionId = "web-verify-is-less-than-or-equal-to", name = "Is less than or equal to")
            })
    public static class Verify extends WebAction {
        @Override
        public void execute() {
            String sub = getSubActionId() == null ? "" : getSubActionId().toLowerCase();
            String expected = data(this);
            if (sub.isEmpty()) {
                String actual = textOf(getWebObject().getWebElement());
                boolean pass = expected.isEmpty() || actual.strip().equals(expected.strip());
                setResult(pass ? Status.PASS : Status.FAIL, expected.isEmpty()
                        ? "The element " + getWebObject().getObjectStrategy() + " is present"
                        : String.format("Expected `%s`, found `%s`", expected, actual));
                return;
            }
            String actual = objectValue(this);
            boolean pass = switch (sub) {
                case "web-verify-is-equal-to" -> actual.equals(expected);
                case "web-verify-contains" -> actual.contains(expected);
                case "web-verify-is-greater-than" -> compare(actual, expected) > 0;
                case "web-verify-is-greater-than-or-equal-to" -> compare(actual, expected) >= 0;
                case "web-verify-is-less-than" -> compare(actual, expected) < 0;
                case "web-verify-is-less-than-or-equal-to" -> compare(actual, expected) <= 0;
                default -> throw new IllegalArgumentException("Unknown sub action " + getSubActionId());
            };
            setResult(pass ? Status.PASS : Status.FAIL, String.format("`%s` %s `%s`: %s", actual, sub.substring("web-verify-".length()).replace('-', ' '), expected, pass));
        }

        private static int compare(String actual, String expected) {
            return new BigDecimal(actual.strip()).compareTo(new BigDecimal(expected.strip()));
        }
    }

    @JosfAction(actionId = "web-wait", name = "Wait", category = "Web", actionPack = PACK,
            description = "Waits; the timed pause needs no browser.",
            subActions = {@JosfSubAction(subActionId = "web-wait-timed-pause", name = "Timed pause",
                    description = "Pauses for the milliseconds in the object field (or the test data).")})
    public static class Wait extends WebAction {
        @Override
        public void execute() throws InterruptedException {
            if (!"web-wait-timed-pause".equalsIgnoreCase(getSubActionId())) {
                throw new IllegalArgumentException("Unknown sub action " + getSubActionId());
            }
            String value = objectValue(this).isBlank() ? data(this) : objectValue(this);
            long millis = Long.parseLong(value.strip());
            Thread.sleep(millis);
            setResult(Status.PASS, "Paused " + millis + " ms");
        }
    }

    @JosfAction(actionId = "web-set-variable", name = "Set variable", category = "Web", actionPack = PACK,
            description = "Test data `name=value` sets variable ${name} to the value; with a locator, the variable gets the element's text (or field value).")
    public static class SetVariable extends WebAction {
        @Override
        public void execute() {
            String data = data(this);
            int equals = data.indexOf('=');
            String name = (equals < 0 ? data : data.substring(0, equals)).strip();
            String value = equals < 0 ? "" : data.substring(equals + 1);
            if (getWebObject().getObjectStrategy() != null && getWebAUT() != null) {
                value = textOf(getWebObject().getWebElement());
            }
            if (name.isEmpty()) {
                throw new IllegalArgumentException("No variable name in the test data (name=value)");
            }
            getContext().addBuffer(name, value);
            setResult(Status.PASS, String.format("${%s} set to `%s`", name, value));
        }
    }

    @JosfAction(actionId = "web-execute-javascript", name = "Execute JavaScript", category = "Web", actionPack = PACK,
            description = "Runs the test data as JavaScript on the page (the located element, if any, is arguments[0]); "
                    + "the option variable stores what the script returns.",
            options = {@JosfActionOption(name = "variable", type = String.class, description = "Variable that receives the script's return value")})
    public static class ExecuteJavascript extends WebAction {
        @Override
        public void execute() {
            Object result = getWebObject().getObjectStrategy() == null
                    ? getWebAUT().getJavascriptExecutor().executeScript(data(this))
                    : getWebAUT().getJavascriptExecutor().executeScript(data(this), getWebObject().getWebElement());
            Object variable = getOption("variable");
            if (variable != null && !variable.toString().isBlank()) {
                getContext().addBuffer(variable.toString(), result == null ? "" : result.toString());
            }
            setResult(Status.PASS, "Script returned `" + result + "`");
        }
    }
}
