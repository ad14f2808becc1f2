/*
 * Builds a getting-started checklist of thirteen items and reports each one as done, skipped or
 * open. Each item is either project-scoped or user-scoped. Project states are kept in
 * settings/getting-started.json under the project root, and some project items are also detected
 * from the project's own settings and environment files. User states come from the workspace model
 * read through WorkspaceController. read gathers five id sets and passes them to describe, which
 * builds the JSON answer; setState checks a change, stores it where the item's scope says, then
 * calls read again so the answer shows the saved state.
 */
package josf.peripheral;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import josf.storage.workspace.GettingStartedModel;
import josf.storage.workspace.WorkspaceController;
import josf.util.AtomicFiles;

public final class GettingStarted {

    /**
     * Decides where an item's state lives: PROJECT in the project's settings folder, USER in the
     * workspace model, which read fetches without the project id, so user items show the same
     * state in every project.
     */
    public enum Scope { PROJECT, USER }

    /**
     * An item with comingSoon set can be skipped or reopened, but setState refuses to mark it
     * done.
     */
    record Item(String id, String title, String hint, Scope scope, boolean comingSoon) {}

    /**
     * The list order is the order of the items in describe's output, and the ids are the keys kept
     * in both stores and used by projectDone; stored ids that match no item here are ignored,
     * because describe only walks this list.
     */
    static final List<Item> ITEMS = List.of(
            new Item("create-test-case", "Create your first Peripheral test case",
                    "Add a Peripheral test case in this list, or make it in the setup.", Scope.USER, false),
            new Item("grill-me", "Let grill-me question a test case",
                    "Click Grill-me in the editor: it asks what is unclear and proposes a test plan.", Scope.USER,
                    false),
            new Item("run", "Run a Peripheral test case",
                    "Click Start execution in the editor and watch the AI operate your application.", Scope.USER,
                    false),
            new Item("recording", "Watch a recording",
                    "Open a run and play the recording of a generated test case, step by step.", Scope.USER, false),
            new Item("inputs", "Look at what an execution got",
                    "Open the Inputs tab of a run: everything the AI was given, as it was sent.", Scope.USER, false),
            new Item("promote", "Promote a generated test case",
                    "Save a generated test case as a traditional test case that replays without AI.", Scope.USER,
                    false),
            new Item("pra-levels", "Look at the PRA levels",
                    "Open PRA levels in the Peripheral settings: the standard levels decide how broadly a test case "
                            + "tests. Guardrail templates are next to them.", Scope.USER, false),
            new Item("environment", "An environment with a base URL",
                    "Add an environment and set the Base URL in Preferences > Browsers, so a test runs anywhere.",
                    Scope.PROJECT, false),
            new Item("secrets", "Credentials as secrets",
                    "Keep passwords as secrets of an environment: the AI uses them without seeing them.",
                    Scope.PROJECT, false),
            new Item("tickets", "Connect your ticket system",
                    "Connect Jira or GitHub in the Peripheral settings, and start a test case from a ticket.",
                    Scope.PROJECT, false),
            new Item("action-set", "Choose the action set",
                    "Choose the actions that fit your application, so the AI keeps to them and spends fewer tokens.",
                    Scope.PROJECT, false),
            new Item("application-mcp", "Let the AI look into your application",
                    "Connect an MCP server of your application, so the AI can look at its data while it tests.",
                    Scope.PROJECT, false),
            new Item("organisation-knowledge", "Organisation knowledge",
                    "Your test guidelines and standards for every Peripheral test case. Coming soon.", Scope.PROJECT,
                    true));

    /**
     * The file holds only what was set by hand: a "done" array and a "skipped" array of project
     * item ids.
     */
    static final String FILE = "getting-started.json";

    private GettingStarted() {
    }

    /**
     * When the workspace has no getting-started model, every user item reads as open.
     */
    public static JsonObject read(String projectId) throws IOException {
        Path root = PeripheralStorage.projectRoot(projectId);
        GettingStartedModel user = new WorkspaceController().read().getGettingStarted();
        return describe(projectDone(root), projectTicked(root), projectSkipped(root),
                user == null ? Set.of() : Set.copyOf(user.getDone()),
                user == null ? Set.of() : Set.copyOf(user.getSkipped()));
    }

    /**
     * All three checks run before anything is written, so a rejected call with
     * IllegalArgumentException leaves both stores untouched; the state names are case-sensitive.
     */
    public static JsonObject setState(String projectId, String id, String state) throws IOException {
        Item item = ITEMS.stream().filter(i -> i.id().equals(id)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown checklist item: " + id));
        if (!List.of("skipped", "open", "done").contains(state)) {
            throw new IllegalArgumentException("The state of a checklist item is skipped, open or done.");
        }
        if (item.comingSoon() && "done".equals(state)) {
            throw new IllegalArgumentException("An item that is coming soon cannot be done yet.");
        }
        if (item.scope() == Scope.PROJECT) {
            setProjectState(PeripheralStorage.projectRoot(projectId), id, state);
        } else {
            // Removing the id from both sets first keeps it in at most one of them, and "open" is
            // stored as being in neither.
            new WorkspaceController().updateGettingStarted(user -> {
                user.getDone().remove(id);
                user.getSkipped().remove(id);
                if ("done".equals(state)) {
                    user.getDone().add(id);
                } else if ("skipped".equals(state)) {
                    user.getSkipped().add(id);
                }
            });
        }
        // A project item detected from the project's files still comes back done after being set
        // to open or skipped here, because describe lets detection win.
        return read(projectId);
    }

    /**
     * Rewrites the by-hand states of one project item while the lock from AtomicFiles.lock is
     * held, reading both sets inside it. The LinkedHashSets keep the stored order, and a re-added
     * id moves to the end: done [a, b] with a set done again gives [b, a]. A getting-started.json
     * that cannot be parsed reads as empty, and this write replaces it with only the new change.
     */
    static void setProjectState(Path root, String id, String state) throws IOException {
        Path file = root.resolve("settings").resolve(FILE);
        try (AtomicFiles.Held held = AtomicFiles.lock(file)) {
            Set<String> ticked = new LinkedHashSet<>(projectTicked(root));
            Set<String> skipped = new LinkedHashSet<>(projectSkipped(root));
            ticked.remove(id);
            skipped.remove(id);
            if ("done".equals(state)) {
                ticked.add(id);
            } else if ("skipped".equals(state)) {
                skipped.add(id);
            }
            // Both arrays are written every time, so the file always has both fields.
            AtomicFiles.writeString(file,
                    new JsonObject().put("done", new JsonArray(new ArrayList<>(ticked)))
                            .put("skipped", new JsonArray(new ArrayList<>(skipped)))
                            .encodePrettily());
        }
    }

    /**
     * Works out each item's state in this order: detected, then ticked or done by hand, then
     * skipped, else open. For example, a project item "secrets" that is detected but also listed
     * as skipped comes out done with detected true, and a user item in both userDone and
     * userSkipped is done. finished counts done and skipped items together, so two done and one
     * skipped out of 13 gives finished 3 and total 13.
     */
    static JsonObject describe(Set<String> projectDone, Set<String> projectTicked, Set<String> projectSkipped,
            Set<String> userDone, Set<String> userSkipped) {
        JsonArray items = new JsonArray();
        int finished = 0;
        for (Item item : ITEMS) {
            boolean project = item.scope() == Scope.PROJECT;
            // Project items can be detected from the project's files; a detected item counts as done.
            boolean detected = project && projectDone.contains(item.id());
            boolean done = detected || (project ? projectTicked : userDone).contains(item.id());
            String state = done ? "done"
                    : (project ? projectSkipped : userSkipped).contains(item.id()) ? "skipped" : "open";
            if (!"open".equals(state)) {
                finished++;
            }
            // The scope is sent in lower case, as "project" or "user".
            items.add(new JsonObject().put("id", item.id()).put("title", item.title())
                    .put("hint", item.hint()).put("scope", item.scope().name().toLowerCase())
                    .put("comingSoon", item.comingSoon()).put("state", state)
                    .put("detected", detected));
        }
        return new JsonObject().put("items", items).put("finished", finished).put("total", ITEMS.size());
    }

    /**
     * Detects project items from files, each read through object or array, so a missing or
     * malformed file counts as empty. The environment item needs both a non-empty environments
     * array and a non-blank baseUrl in settings.json. The secrets item needs any entry in
     * secrets.json, and the action-set item only needs action-sets.json to exist, even if it is
     * empty.
     */
    static Set<String> projectDone(Path root) {
        Set<String> done = new HashSet<>();
        Path settings = root.resolve("settings");
        Path environments = root.resolve("environments");
        var projectSettings = object(settings.resolve("settings.json"));
        if (!object(environments.resolve("environments.json")).getJsonArray("environments", new JsonArray())
                .isEmpty() && !projectSettings.getString("baseUrl", "").isBlank()) {
            done.add("environment");
        }
        if (!array(environments.resolve("secrets.json")).isEmpty()) {
            done.add("secrets");
        }
        for (Object item : array(settings.resolve("mcp-connections.json"))) {
            if (item instanceof JsonObject connection) {
                // Each connection counts for one item: purpose "application" marks
                // application-mcp, and any other purpose, or none, marks tickets.
                done.add("application".equals(connection.getString("purpose")) ? "application-mcp" : "tickets");
            }
        }
        if (Files.exists(settings.resolve("action-sets.json"))) {
            done.add("action-set");
        }
        return done;
    }

    static Set<String> projectTicked(Path root) {
        return setByHand(root, "done");
    }

    static Set<String> projectSkipped(Path root) {
        return setByHand(root, "skipped");
    }

    /**
     * Values are turned into strings with String.valueOf, so a stored number 5 becomes "5".
     */
    private static Set<String> setByHand(Path root, String field) {
        Set<String> ids = new LinkedHashSet<>();
        array(root.resolve("settings").resolve(FILE), field).forEach(id -> ids.add(String.valueOf(id)));
        return ids;
    }

    /**
     * Every exception, including malformed JSON or a top-level array, gives an empty object
     * instead, so callers never see a read failure.
     */
    private static JsonObject object(Path file) {
        try {
            return Files.exists(file) ? new JsonObject(Files.readString(file, StandardCharsets.UTF_8))
                    : new JsonObject();
        } catch (Exception e) {
            return new JsonObject();
        }
    }

    /**
     * Like object, a missing, unreadable or non-array file gives an empty array.
     */
    private static JsonArray array(Path file) {
        try {
            return Files.exists(file) ? new JsonArray(Files.readString(file, StandardCharsets.UTF_8))
                    : new JsonArray();
        } catch (Exception e) {
            return new JsonArray();
        }
    }

    private static JsonArray array(Path file, String field) {
        return object(file).getJsonArray(field, new JsonArray());
    }
}
