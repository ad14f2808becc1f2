/*
 * Subclasses receive the locator text through setStrategyLocation and read it back either whole or
 * as its value part.
 */
package josf.object.strategy;

/** A way to locate an object, written as {@code strategy=value} (e.g. {@code id=login}). */
public abstract class ObjectStrategy {
    private String strategyLocation;

    public void setStrategyLocation(String strategyLocation) {
        this.strategyLocation = strategyLocation;
    }

    /** The locator as written, e.g. {@code id=login}; null when there is none. */
    public String getStrategy() {
        return strategyLocation;
    }

    /** The text after the first '=' (the whole locator when there is no '='). */
    public String getValue() {
        // Splits at the first '=' only, so "css=a[href='x=y']" gives "a[href='x=y']";
        // setStrategyLocation must have been called first, because a null locator throws
        // NullPointerException here.
        int equals = strategyLocation.indexOf('=');
        return equals < 0 ? strategyLocation : strategyLocation.substring(equals + 1);
    }

    @Override
    public String toString() {
        return strategyLocation;
    }
}
