/*
 * Each constant wraps a string predicate, and compare hands both sides to it unchanged. The text
 * tests treat a null side as a failed match, except NOT_CONTAINS, where a null side counts as
 * success. EQUALS and NOT_EQUALS accept nulls through Objects.equals. The ordering tests parse
 * both sides as BigDecimal through number.
 */
package josf.model.datadriven.compare;

import java.math.BigDecimal;
import java.util.Objects;
import java.util.function.BiPredicate;

/** How the two sides of a condition compare. The ordering ones compare numbers (a non-number throws NumberFormatException). */
public enum ComparatorType {
    EQUALS(Objects::equals),
    NOT_EQUALS((a, b) -> !Objects.equals(a, b)),
    CONTAINS((a, b) -> a != null && b != null && a.contains(b)),
    NOT_CONTAINS((a, b) -> a == null || b == null || !a.contains(b)),
    STARTS_WITH((a, b) -> a != null && b != null && a.startsWith(b)),
    ENDS_WITH((a, b) -> a != null && b != null && a.endsWith(b)),
    /**
     * The second side is a Java regular expression that must match the whole first side, e.g.
     * "a12" matches "a\\d+" but not "\\d+".
     */
    MATCHES((a, b) -> a != null && b != null && a.matches(b)),
    /**
     * BigDecimal compareTo ignores scale, so "2.0" and "2" are neither greater nor less than each
     * other.
     */
    GREATER_THAN((a, b) -> number(a).compareTo(number(b)) > 0),
    GREATER_THAN_OR_EQUALS((a, b) -> number(a).compareTo(number(b)) >= 0),
    LESS_THAN((a, b) -> number(a).compareTo(number(b)) < 0),
    LESS_THAN_OR_EQUALS((a, b) -> number(a).compareTo(number(b)) <= 0);

    private final BiPredicate<String, String> test;

    ComparatorType(BiPredicate<String, String> test) {
        this.test = test;
    }

    public boolean compare(String first, String second) {
        return test.test(first, second);
    }

    /**
     * Whitespace is trimmed before parsing, so " 12 " gives 12; a null value or "abc" ends in one
     * NumberFormatException that names the value.
     */
    private static BigDecimal number(String value) {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException | NullPointerException notANumber) {
            throw new NumberFormatException("`" + value + "` is not a number");
        }
    }
}
