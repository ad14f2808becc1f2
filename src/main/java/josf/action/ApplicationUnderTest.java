package josf.action;

/** An application an action works against (a browser, an API host, a database). */
public interface ApplicationUnderTest {
}
