/*
 * Unit checks of DataTransformation over a fresh TestContext with default preferences and two
 * buffers: a name containing double quotes and a JSON array of rows. Each test takes a new
 * instance and covers one area: plain buffer substitution, JSON-aware substitution, table cell
 * lookup or function calls.
 */
package nl.sellavik.test.data.objectMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import io.vertx.core.json.JsonObject;

import org.junit.Test;

import josf.test.TestContext;
import josf.test.TestPreferences;

/** The rules of the ${...} engine. */
public class DataTransformationTest {

    static DataTransformation transformation() {
        // The context is made from null, so preferences are set explicitly.
        TestContext ctx = TestContext.init(null);
        ctx.setPreferences(new TestPreferences());
        ctx.addBuffer("name", "Ann \"A\"");
        ctx.addBuffer("users", "[{\"mail\":\"a@x\"},{\"mail\":\"b@x\"}]");
        return new DataTransformation(ctx);
    }

    @Test
    public void unknownBufferIsKeptOrEmptiedAsAsked() {
        DataTransformation data = transformation();
        // Spaces inside the braces are ignored; with false, an unknown name stays as written.
        assertEquals("Hi Ann \"A\" ${nobody}", data.translateBuffer("Hi ${ name } ${nobody}", false));
        // With true, the unknown placeholder becomes empty, leaving the space before it.
        assertEquals("Hi Ann \"A\" ", data.translateBuffer("Hi ${name} ${nobody}", true));
    }

    @Test
    public void jsonTranslationEscapesValuesInsideStringsOnly() {
        DataTransformation data = transformation();
        // Inside quotes, the value's quotes are escaped so the JSON stays valid. Unquoted, the
        // array is inserted as-is and parses as an array of 2.
        String json = data.translateBufferForJson("{\"n\":\"${name}\",\"u\":${users}}", true);
        assertEquals("Ann \"A\"", new JsonObject(json).getString("n"));
        assertEquals(2, new JsonObject(json).getJsonArray("u").size());
    }

    @Test
    public void tableCellsAreReadByRowAndColumn() {
        DataTransformation data = transformation();
        // Row indexes start at 0, so [1] is the second row's mail. Row 5 does not exist, so its
        // placeholder is left untouched.
        assertEquals("b@x ${users[5][mail]}", data.translateTable("${users[1][mail]} ${users[5][mail]}"));
    }

    @Test
    public void functionsAreCalledAndTheirErrorsAreIllegalArguments() {
        DataTransformation data = transformation();
        assertTrue(data.translateFunction("${dateTime('yyyy, MM')}").matches("\\d{4}, \\d{2}"));
        assertTrue(data.translateFunction("${random.finance.iban()}").startsWith("NL"));
        // Unknown functions, missing arguments and unaccepted arguments all surface as
        // IllegalArgumentException; for an unknown function, its name is in the message.
        assertTrue(assertThrows(IllegalArgumentException.class, () -> data.translateFunction("${nope()}")).getMessage().contains("nope"));
        assertThrows(IllegalArgumentException.class, () -> data.translateFunction("${dateTime()}"));
        assertThrows(IllegalArgumentException.class, () -> data.translateFunction("${secret(token)}"));
    }
}
