package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/** Puts a ticket key into a recipe to get its tool arguments, and checks whether a
 *  recipe reproduces the arguments of an example call.
 *  A recipe holds what a tool call needs, the key aside (tool, keyPattern,
 *  arguments). Placeholders in the arguments: {key} for the whole key, {group} for
 *  a named group of keyPattern. */
final class TicketRecipe {

	/**
	 * Names its group "key", so values() puts the whole stripped key under "key" twice, with the
	 * same value both times.
	 */
	static final String DEFAULT_PATTERN = "^(?<key>.+)$";

	private static final Pattern PLACEHOLDER = Pattern.compile("\\{([A-Za-z][A-Za-z0-9]*)\\}");
	/**
	 * Group names are read from the pattern's text by scanning for "(?<name>", then looked up in
	 * the match one by one.
	 */
	private static final Pattern GROUP_NAME = Pattern.compile("\\(\\?<([A-Za-z][A-Za-z0-9]*)>");

	private TicketRecipe() {}

	/** The arguments of a recipe for one key, {key} and {group} put in. */
	static JsonObject arguments(JsonObject recipe, String key, JsonObject tool) {
		Map<String, String> values = values(recipe, key);
		JsonObject properties = tool == null ? new JsonObject() :
				tool.getJsonObject("inputSchema", new JsonObject()).getJsonObject("properties", new JsonObject());
		JsonObject arguments = recipe.getJsonObject("arguments", new JsonObject());
		JsonObject filled = new JsonObject();
		arguments.forEach(entry -> filled.put(entry.getKey(), fill(entry.getValue(),
				values, properties.getJsonObject(entry.getKey(), new JsonObject()).getString("type"))));
		return filled;
	}

	/** {key} and the named groups, read from the key with the recipe's pattern.
	 *  Throws when the pattern is invalid or the key does not have its form. */
	static Map<String, String> values(JsonObject recipe, String key) {
		String pattern = recipe.getString("keyPattern", DEFAULT_PATTERN);
		Matcher whole;
		try {
			// The key is stripped first, so surrounding spaces never count against the pattern.
			// matches() needs the whole key to fit, not a part of it.
			whole = Pattern.compile(pattern).matcher(key.strip());
		} catch (PatternSyntaxException invalid) {
			throw new IllegalArgumentException("the recipe's key pattern is not a valid regular expression");
		}
		if (!whole.matches()) {
			throw new IllegalArgumentException("the key " + key + " does not have the form of the recipe ("
					+ pattern + ")");
		}
		Map<String, String> values = new HashMap<String, String>();
		values.put("key", key.strip());
		Matcher names = GROUP_NAME.matcher(pattern);
		while (names.find()) {
			String group = whole.group(names.group(1));
			// A group that took no part in the match, such as an optional one, is left out. Its
			// placeholder then stays in the argument as literal text.
			if (group != null) values.put(names.group(1), group);
		}
		return values;
	}

	/** True when the recipe, applied to the key of an example call, gives that call
	 *  again: same tool, same arguments, numbers compared as numbers. */
	static boolean reproduces(JsonObject recipe, String key,
			String tool, JsonObject arguments, JsonObject toolSchema) {
		// A recipe without a tool, or a null tool, never reproduces a call.
		if (!recipe.getString("tool", "").equals(tool)) return false;
		try {
			return same(arguments(recipe, key, toolSchema), arguments);
		} catch (IllegalArgumentException nomatch) {
			return false; //The pattern is invalid or the key does not fit it.
		}
	}

	private static Object fill(Object value, Map<String, String> values, String type) {
		if (value instanceof String text) {
			Matcher whole = PLACEHOLDER.matcher(text);
			// Only a placeholder that is the entire string gets a type. An unknown name falls
			// through and is kept as text.
			if (whole.matches() && values.containsKey(whole.group(1))) {
				return typed(values.get(whole.group(1)), type);
			}
			Matcher partial = PLACEHOLDER.matcher(text);
			StringBuilder filled = new StringBuilder();
			while (partial.find()) {
				// quoteReplacement keeps a "$" or "\" in the key literal. Unknown placeholders are
				// replaced by themselves.
				partial.appendReplacement(filled, Matcher.quoteReplacement(
						values.getOrDefault(partial.group(1), partial.group())));
			}
			partial.appendTail(filled);
			return filled.toString();
		} else if (value instanceof JsonObject object) {
			JsonObject filled = new JsonObject();
			// Nested values get no type, so placeholders inside objects and arrays always stay
			// strings.
			object.forEach(entry -> filled.put(entry.getKey(), fill(entry.getValue(), values, null)));
			return filled;
		} else if (value instanceof JsonArray array) {
			JsonArray filled = new JsonArray();
			array.forEach(element -> filled.add(fill(element, values, null)));
			return filled;
		}
		return value;
	}

	/** A placeholder that is the whole argument takes the type the tool expects,
	 *  so ids stay numbers and switches stay booleans. */
	private static Object typed(String value, String type) {
		try {
			// For example "007" with type integer gives 7L, and "abc" stays "abc". For boolean,
			// anything but "true" (any case) gives false.
			if ("integer".equals(type)) return Long.parseLong(value);
			if ("number".equals(type)) return Double.parseDouble(value);
		} catch (NumberFormatException noNumber) {
			return value;
		}
		if ("boolean".equals(type)) return Boolean.parseBoolean(value);
		return value;
	}

	static boolean same(Object left, Object right) {
		if (left instanceof Number leftNumber && right instanceof Number rightNumber) {
			// Long 7 and Double 7.0 count as the same, since the schema type decides which one
			// fill produces.
			return leftNumber.doubleValue() == rightNumber.doubleValue();
		} else if (left instanceof JsonObject leftObject && right instanceof JsonObject rightObject) {
			// Field names are compared as sets, so key order never matters. A field present on one
			// side only makes the objects differ.
			return leftObject.fieldNames().equals(rightObject.fieldNames())
					&& leftObject.fieldNames().stream()
							.allMatch(name -> same(leftObject.getValue(name), rightObject.getValue(name)));
		} else if (left instanceof JsonArray leftArray && right instanceof JsonArray rightArray) {
			if (leftArray.size() != rightArray.size()) return false;
			for (int i = 0; i < leftArray.size(); i++) {
				if (!same(leftArray.getValue(i), rightArray.getValue(i))) return false;
			}
			return true;
		}
		return Objects.equals(left, right);
	}

}
