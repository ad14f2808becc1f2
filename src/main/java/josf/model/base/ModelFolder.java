/*
 * Stores and serves JSON models on disk under one folder of a project, one model per directory
 * that is named after its id and holds a fixed file name. Routes take the project from the
 * "project-id" header, pass path parameters through resolve so they stay inside the folder and out
 * of trash, and then read or write through read and write. Every route replies through answer and
 * respond, with JSON and status 200, or with an ErrorResponse. A lookup by id walks the whole
 * folder on every call, so a directory's name must equal the model's stored id. Deleting moves an
 * item into the trash folder instead of removing it.
 */
package josf.model.base;

import io.vertx.core.json.Json;
import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import josf.model.StorableObjectModel;
import josf.util.Logger;
import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.utility.IdSequence;

import org.hashids.Hashids;

import webApp.Starter;

/**
 * A folder of the project holding JSON models as {@code <folder>/<sub folders>/<id>/<fileName>} (the layout of the
 * traditional test cases, page objects, data sheets, API hosts and requests and database configurations). Deleted
 * items are moved to the top-level {@code trash/<id>}; {@code trash} and any {@code history} folder are skipped by
 * every read. Paths in and out are relative to the folder.
 */
public class ModelFolder {

    /**
     * Only the trash directory directly under the root is excluded by resolve, files and tree.
     */
    public static final String TRASH = "trash";
    private static final Logger LOG = Logger.getLogger(ModelFolder.class);

    private final String folder;
    private final String fileName;
    private final Hashids hashids;

    public ModelFolder(String folder, String fileName, String salt) {
        this.folder = folder;
        this.fileName = fileName;
        // The minimum length is 3 and the alphabet is custom. The salt makes each folder's ids
        // different for the same inputs.
        this.hashids = new Hashids(salt, 3, "acefghkopqrstxy123456789");
    }

    public String newId() {
        // Encodes the current milliseconds together with a sequence number, so two ids made in the
        // same millisecond differ only if IdSequence.next() returns different values.
        return hashids.encode(System.currentTimeMillis(), IdSequence.next());
    }

    public static String projectId(RoutingContext routingContext) {
        return routingContext.request().headers().get("project-id");
    }

    public Path root(String projectId) {
        // The path is normalized so that resolve's startsWith test compares clean paths.
        return Paths.get(Starter.getWorkspace().getProject(projectId).getLocation()).resolve(folder).normalize();
    }

    /** The item at a relative path (null or "" is the folder itself); a path out of the folder or into trash throws. */
    public Path resolve(String projectId, String path) {
        return resolve(root(projectId), path);
    }

    public static Path resolve(Path root, String path) {
        Path resolved = root.resolve(path == null ? "" : path).normalize();
        // The path is rejected when it escapes the root or when its first segment under the root
        // is trash. For example, with root /p/traditional, "../x" normalizes to /p/x and throws,
        // "trash/a" throws, and null or "" is the root itself. Path.startsWith compares whole
        // segments, so /p/traditional2 does not count as inside the root.
        if (!resolved.startsWith(root) || (!resolved.equals(root) && root.relativize(resolved).getName(0).toString().equals(TRASH)))
            throw new IllegalArgumentException(String.format("Invalid path `%s`", path));
        return resolved;
    }

    public String relative(String projectId, Path path) {
        return relative(root(projectId), path);
    }

    public static String relative(Path root, Path path) {
        // Uses forward slashes on every platform, so stored and answered paths look the same
        // everywhere.
        return root.relativize(path).toString().replace(File.separatorChar, '/');
    }

    /** The item of the name next to the item, in the folder. */
    public static Path sibling(Path root, Path item, String name) {
        // The new name goes through resolve, so a name such as "../x" or "trash" is rejected.
        // Example: item a/b with name c gives a/c.
        return resolve(root, relative(root, item.resolveSibling(name)));
    }

    public boolean isModel(Path dir) {
        // A directory is a model only when it holds the model file; any other directory counts as
        // a folder.
        return Files.isRegularFile(dir.resolve(fileName));
    }

    /** Every model file outside trash and history, sorted by path. */
    public List<Path> files(String projectId) {
        Path root = root(projectId);
        // A folder that does not exist yet gives an empty list instead of an error.
        if (!Files.isDirectory(root)) return new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            // Adding a leading "/" lets a history folder at the top level match "/history/" as
            // well as nested ones. Sorting makes the order fixed, so lookup's findFirst picks the
            // same directory every time when two directories share an id.
            return walk.filter(p -> p.getFileName().toString().equals(fileName))
                    .filter(p -> !root.relativize(p).getName(0).toString().equals(TRASH))
                    .filter(p -> !("/" + root.relativize(p).toString().replace(File.separatorChar, '/')).contains("/history/"))
                    .sorted().toList();
        } catch (IOException walkError) {
            throw new UncheckedIOException(walkError);
        }
    }

    public JsonObject read(Path dir) throws IOException {
        return new JsonObject(Files.readString(dir.resolve(fileName), StandardCharsets.UTF_8));
    }

    /** The stored model with its relative path added (the path is never stored). */
    public JsonObject readWithPath(String projectId, Path dir) throws IOException {
        return read(dir).put("path", relative(projectId, dir));
    }

    public void write(Path dir, JsonObject model) throws IOException {
        // The model is copied so the caller's object keeps its path; the path is stripped only
        // from what is stored.
        JsonObject stored = model.copy();
        stored.remove("path");
        // Creates the model's directory and its missing parents, so a new id can be written
        // straight away.
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(fileName), stored.encodePrettily(), StandardCharsets.UTF_8);
    }

    public List<JsonObject> readAll(String projectId) {
        List<JsonObject> models = new ArrayList<>();
        for (Path file : files(projectId)) {
            try {
                // A model's path is its directory, the parent of the model file.
                models.add(readWithPath(projectId, file.getParent()));
            } catch (IOException | RuntimeException unreadable) {
                // a file that is not JSON is no model
            }
        }
        return models;
    }

    /** The model with this id as the type, or null when it is not (or no longer) there. */
    public <T> T read(String projectId, String id, Class<T> type) {
        try {
            // Goes through find, so an unknown id throws and ends up here. Every failure, whether
            // the model is missing, the file is unreadable or the mapping fails, is only logged
            // and gives null.
            return ObjectMapper.getMapper().readValue(read(find(projectId, id)).encode(), type);
        } catch (Exception notFound) {
            LOG.warn("Model `" + id + "` not read: " + notFound.getMessage());
            return null;
        }
    }

    /** Writes the model over the stored one with this id, or else as {@code <folder path>/<id>}; answers it as JSON. */
    public JsonObject write(String projectId, String folder, String id, Object model) throws IOException {
        // Serializes the model through ObjectMapper, so what is stored is the type's JSON form.
        JsonObject json = new JsonObject(ObjectMapper.getMapper().writeValueAsString(model));
        // An existing id is overwritten in place, wherever it sits. Otherwise the model goes to
        // folder/id, checked by resolve; a null folder means the root.
        write(lookup(projectId, id).orElse(resolve(projectId, Paths.get(folder == null ? "" : folder, id).toString())), json);
        return json;
    }

    /** Writes the body as the type, with a new id where it has none; answers it as JSON. */
    public <T> JsonObject save(String projectId, String folder, JsonObject body, Class<T> type) throws IOException {
        JsonObject model = body.copy();
        // getValue returns null both for a missing id and for an explicit null, so both get a new
        // id.
        if (model.getValue("id") == null) model.put("id", newId());
        // Maps the body to the type before writing, so the stored JSON is whatever that type
        // serializes.
        return write(projectId, folder, model.getString("id"), ObjectMapper.getMapper().readValue(model.encode(), type));
    }

    public <T> List<T> readAll(String projectId, Class<T> type) {
        return readAll(projectId).stream().map(model -> {
            // The path added by readWithPath is removed before mapping, since it is not part of
            // the stored model.
            model.remove("path");
            try {
                return ObjectMapper.getMapper().readValue(model.encode(), type);
            } catch (IOException mappingError) {
                // A model that does not map to the type fails the whole list, unlike the plain
                // readAll, which skips unreadable files.
                throw new UncheckedIOException(mappingError);
            }
        }).toList();
    }

    private Optional<Path> lookup(String projectId, String id) {
        // Matches on the directory name, not on the id stored in the file. Each call walks every
        // model file, so its cost grows with the size of the folder.
        return files(projectId).stream().map(Path::getParent)
                .filter(dir -> dir.getFileName().toString().equals(id))
                .findFirst();
    }

    /** The folder of the model with this id. */
    public Path find(String projectId, String id) {
        return lookup(projectId, id)
                .orElseThrow(() -> new IllegalArgumentException(String.format("Unable to find a model with ID `%s`", id)));
    }

    /** A new model from the body; the body's {@code path} names the folder it goes in. */
    public JsonObject create(String projectId, JsonObject body) throws IOException {
        JsonObject model = body.copy();
        // The body's path names the parent folder and is removed so it is not stored; a null path
        // means the root. Any id in the body is replaced by a new one.
        Path dir = resolve(projectId, (String) model.remove("path"));
        String id = newId();
        model.put("id", id);
        write(dir.resolve(id), model);
        return model.put("path", relative(projectId, dir.resolve(id)));
    }

    /** Overwrites the stored model with the body's id. */
    public JsonObject update(String projectId, JsonObject body) throws IOException {
        // The body's id must already exist, or find throws. The whole body replaces the stored
        // model.
        Path dir = find(projectId, body.getString("id"));
        write(dir, body);
        return body.copy().put("path", relative(projectId, dir));
    }

    public JsonObject createDirectory(String projectId, String path) throws IOException {
        Path dir = resolve(projectId, path);
        Files.createDirectories(dir);
        return new JsonObject().put("path", relative(projectId, dir));
    }

    /** Moves the model or folder at the path, whose name is the id, to trash/<id>. */
    public JsonObject moveToTrash(String projectId, String path, String id) throws IOException {
        Path item = resolve(projectId, path);
        // The last segment of the path must equal the id, so a mismatched pair never moves a
        // different item.
        if (!item.getFileName().toString().equals(id))
            throw new IllegalArgumentException(String.format("Nothing with ID `%s` at `%s`", id, path));
        Path trash = root(projectId).resolve(TRASH);
        Files.createDirectories(trash);
        // Refuses to replace an earlier trashed item with the same id. By contrast, toTrash makes
        // its names unique with a time stamp.
        if (Files.exists(trash.resolve(id))) throw new IOException("Already present in trash folder: " + id);
        Files.move(item, trash.resolve(id));
        return new JsonObject().put("status", "OK");
    }

    /** Moves the item to the root's trash as {@code <name>-<time stamp>}, so that a name deleted again never collides. */
    public static Path toTrash(Path root, Path item) throws IOException {
        Path trash = root.resolve(TRASH);
        Files.createDirectories(trash);
        // Example: an item named db1 becomes trash/db1-<current milliseconds>.
        return Files.move(item, trash.resolve(item.getFileName() + "-" + System.currentTimeMillis()));
    }

    /** Moves the model with this id to trash/<id>. */
    public JsonObject trash(String projectId, String id) throws IOException {
        // Finds the model's directory by its id and reuses moveToTrash with its relative path, so
        // the name check there always passes.
        return moveToTrash(projectId, relative(projectId, find(projectId, id)), id);
    }

    /** A model gets the name as title (as displayName where it has one); a folder is renamed. */
    public JsonObject rename(String projectId, String path, String name) throws IOException {
        Path item = resolve(projectId, path);
        // A model keeps its directory name, which is its id, so references by id still hold after
        // a rename.
        if (isModel(item)) {
            JsonObject model = read(item);
            model.put(model.containsKey("displayName") ? "displayName" : "title", name);
            write(item, model);
            return model.put("path", relative(projectId, item));
        }
        // The folder's new name is checked by sibling. Files.move without REPLACE_EXISTING fails
        // when a folder with that name already exists.
        Path renamed = sibling(root(projectId), item, name);
        Files.move(item, renamed);
        return new JsonObject().put("path", relative(projectId, renamed));
    }

    /** Moves the model or folder at the path into the destination folder. */
    public JsonObject move(String projectId, String path, String destination) throws IOException {
        Path item = resolve(projectId, path);
        Path target = resolve(projectId, destination);
        // Nothing can be moved into a model directory. An empty destination means the root, and a
        // destination that is missing is created.
        if (isModel(target))
            throw new IllegalArgumentException(String.format("Unable to move `%s` to `%s`", path, destination));
        Files.createDirectories(target);
        Path moved = Files.move(item, target.resolve(item.getFileName()));
        return new JsonObject().put("path", relative(projectId, moved));
    }

    /** A copy of the model at the path, next to it, with a new id and the given title. */
    public JsonObject duplicate(String projectId, String path, String title) throws IOException {
        Path item = resolve(projectId, path);
        JsonObject copy = read(item);
        String id = newId();
        copy.put("id", id).put("title", title);
        // The copy goes into the same parent folder as the original, in a directory named by the
        // new id.
        write(item.resolveSibling(id), copy);
        return copy.put("path", relative(projectId, item.resolveSibling(id)));
    }

    /**
     * The folders and models: {name, path, type: folder, children} and {name: title, path, type: model, id, title};
     * the title is the model's {@code title} or else its {@code displayName}.
     */
    public JsonObject tree(String projectId) throws IOException {
        // The root node's name, normally its directory name, is replaced with "".
        return node(projectId, root(projectId)).put("name", "");
    }

    private JsonObject node(String projectId, Path dir) throws IOException {
        if (isModel(dir)) {
            JsonObject model = read(dir);
            // The title falls back to displayName. When both are missing the name is null, and the
            // sort below treats it as the text "null".
            String title = model.getString("title", model.getString("displayName"));
            return new JsonObject().put("name", title).put("path", relative(projectId, dir))
                    .put("type", "model").put("id", model.getString("id")).put("title", title);
        }
        List<JsonObject> children = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                // Only directories become nodes, so loose files in a folder are ignored. Trash is
                // skipped only at the root, while history is skipped at any depth.
                for (Path child : list.filter(Files::isDirectory)
                        .filter(child -> !child.equals(root(projectId).resolve(TRASH)))
                        .filter(child -> !child.getFileName().toString().equals("history")).toList()) {
                    children.add(node(projectId, child));
                }
            }
        }
        // folders first, each kind by name
        children.sort(Comparator.comparing((JsonObject child) -> child.getString("type"))
                .thenComparing(child -> String.valueOf(child.getString("name"))));
        return new JsonObject().put("name", dir.getFileName().toString()).put("path", relative(projectId, dir))
                .put("type", "folder").put("children", new JsonArray(new ArrayList<>(children)));
    }

    /** Whether any object in the JSON has one of the keys with the value. */
    public static boolean refersTo(Object json, List<String> keys, String value) {
        if (json instanceof JsonObject object) {
            for (String key : object.fieldNames()) {
                // The value is compared with equals against the stored value, so a number 5 does
                // not match the string "5". The search goes into nested objects and arrays under
                // every key.
                if (keys.contains(key) && value.equals(object.getValue(key))) return true;
                if (refersTo(object.getValue(key), keys, value)) return true;
            }
        } else if (json instanceof JsonArray array) {
            for (Object item : array) if (refersTo(item, keys, value)) return true;
        }
        return false;
    }

    /** The short listing of a stored object. */
    public static StorableObjectModel storable(String id, String title, String description, String type) {
        StorableObjectModel model = new StorableObjectModel();
        model.setId(id);
        model.setTitle(title);
        model.setDescription(description);
        model.setObjectType(type);
        return model;
    }

    /** {type, id, title, path} of every model the test holds for. */
    public List<JsonObject> usages(String projectId, String type, Predicate<JsonObject> uses) {
        // The predicate sees each model with its path, as readAll returns it.
        return readAll(projectId).stream().filter(uses)
                .map(model -> new JsonObject().put("type", type).put("id", model.getString("id"))
                        .put("title", model.getString("title")).put("path", model.getString("path")))
                .toList();
    }

    /**
     * Passes every object inside an array of each model (steps, wherever nested) through the change, which answers
     * it (changed or not), a replacement, or null to drop it; stores the models that changed and answers them as
     * usages.
     */
    public List<JsonObject> rewrite(String projectId, String type, Function<JsonObject, JsonObject> change) throws IOException {
        List<JsonObject> changed = new ArrayList<>();
        for (JsonObject model : readAll(projectId)) {
            // A change is detected by comparing the encoded text before and after, so a change
            // that leaves the content equal writes nothing.
            String before = model.encode();
            rewrite(model, change);
            if (!before.equals(model.encode())) {
                // The path comes from readWithPath and is resolved again. write strips the path
                // before storing.
                write(resolve(projectId, model.getString("path")), model);
                changed.add(new JsonObject().put("type", type).put("id", model.getString("id"))
                        .put("title", model.getString("title")).put("path", model.getString("path")));
            }
        }
        return changed;
    }

    private static void rewrite(Object json, Function<JsonObject, JsonObject> change) {
        if (json instanceof JsonObject object) {
            for (String key : new ArrayList<>(object.fieldNames())) rewrite(object.getValue(key), change);
        } else if (json instanceof JsonArray array) {
            // Walks backwards so that removing item i never shifts items still to be visited;
            // removing index 2 from [a,b,c,d] leaves indexes 0 and 1 in place.
            for (int i = array.size() - 1; i >= 0; i--) {
                if (array.getValue(i) instanceof JsonObject item) {
                    // The change sees an outer object before its children. The recursion below
                    // then descends into the result, so steps nested inside steps are changed too.
                    JsonObject result = change.apply(item);
                    if (result == null) {
                        array.remove(i);
                        continue;
                    }
                    array.set(i, result);
                }
                // Items that are not objects, such as nested arrays, are only descended into.
                rewrite(array.getValue(i), change);
            }
        }
    }

    /**
     * Every stored step of the project (outside the API and database model folders, trash and history) with a
     * {@code stepKey} object whose {@code idKey} is id: [{file, title}] of the files.
     */
    public static JsonArray stepUsages(String projectId, String stepKey, String idKey, String id) {
        JsonArray found = new JsonArray();
        forEachReferringFile(projectId, stepKey, idKey, id, (file, json) -> {
            String title = json instanceof JsonObject object ? object.getString("title") : null;
            found.add(new JsonObject().put("file", file).put("title", title));
            // Returns false, so this search never writes any file back.
            return false;
        });
        return found;
    }

    public interface Referrer {
        /** Answers true when the json was changed and must be written back. */
        boolean accept(String file, Object json);
    }

    public static void forEachReferringFile(String projectId, String stepKey, String idKey, String id, Referrer referrer) {
        // Walks the whole project, not just this folder, which is why the method is static.
        Path root = Paths.get(Starter.getWorkspace().getProject(projectId).getLocation());
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path file : paths.filter(path -> path.toString().endsWith(".json")).toList()) {
                String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
                // Skips files under the top-level apis and databases folders and any relative path
                // containing /trash/ or /history/.
                if (relative.startsWith("apis/") || relative.startsWith("databases/")
                        || relative.contains("/trash/") || relative.contains("/history/")) continue;
                String text = Files.readString(file, StandardCharsets.UTF_8);
                // A cheap text test before parsing: a file whose text never contains the id cannot
                // refer to it.
                if (!text.contains(id)) continue;
                // A file whose text starts with "[" is parsed as an array; anything else is parsed
                // as an object.
                Object json = text.trim().startsWith("[") ? new JsonArray(text) : new JsonObject(text);
                if (findSteps(json, stepKey, idKey, id).isEmpty()) continue;
                // Only files with at least one matching step reach the referrer. A file it changes
                // is written back as compact JSON.
                if (referrer.accept(relative, json)) {
                    Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException | RuntimeException readError) {
            LOG.error("Error collecting usages: ", readError);
        }
    }

    /** The {@code stepKey} objects anywhere in json whose {@code idKey} is id. */
    public static List<JsonObject> findSteps(Object json, String stepKey, String idKey, String id) {
        List<JsonObject> steps = new ArrayList<>();
        if (json instanceof JsonObject object) {
            for (String key : object.fieldNames()) {
                Object value = object.getValue(key);
                // A matching step is not searched further. The id is compared as a string.
                if (key.equals(stepKey) && value instanceof JsonObject step && id.equals(step.getString(idKey))) steps.add(step);
                else steps.addAll(findSteps(value, stepKey, idKey, id));
            }
        } else if (json instanceof JsonArray array) {
            for (Object value : array) steps.addAll(findSteps(value, stepKey, idKey, id));
        }
        return steps;
    }

    // ===== the folder routes the model controllers share: :id and :path parameters, JSON bodies =====

    public void read(RoutingContext routingContext) {
        String projectId = projectId(routingContext);
        // The id route answers the model found by directory name, with its path added.
        answer(routingContext, () -> readWithPath(projectId, find(projectId, routingContext.request().getParam("id"))));
    }

    public void getModelByPath(RoutingContext routingContext) {
        String projectId = projectId(routingContext);
        // The path parameter is resolved by resolve, so paths outside the folder or inside trash
        // are rejected with 422.
        answer(routingContext, () -> readWithPath(projectId, resolve(projectId, routingContext.request().getParam("path"))));
    }

    public void readAll(RoutingContext routingContext) {
        answer(routingContext, () -> readAll(projectId(routingContext)));
    }

    public void getDirectoryStructure(RoutingContext routingContext) {
        answer(routingContext, () -> tree(projectId(routingContext)));
    }

    public void create(RoutingContext routingContext) {
        answer(routingContext, () -> create(projectId(routingContext), routingContext.body().asJsonObject()));
    }

    public void update(RoutingContext routingContext) {
        answer(routingContext, () -> update(projectId(routingContext), routingContext.body().asJsonObject()));
    }

    public void createDirectory(RoutingContext routingContext) {
        answer(routingContext, () -> createDirectory(projectId(routingContext), routingContext.body().asJsonObject().getString("path")));
    }

    public void moveToTrash(RoutingContext routingContext) {
        answer(routingContext, () -> moveToTrash(projectId(routingContext),
                routingContext.request().getParam("path"), routingContext.request().getParam("id")));
    }

    public void rename(RoutingContext routingContext) {
        JsonObject body = routingContext.body().asJsonObject();
        // The body is read before answer runs, so a body that is not a JSON object fails outside
        // answer's error handling.
        answer(routingContext, () -> rename(projectId(routingContext), body.getString("path"), body.getString("name")));
    }

    public void move(RoutingContext routingContext) {
        JsonObject body = routingContext.body().asJsonObject();
        answer(routingContext, () -> move(projectId(routingContext), body.getString("path"), body.getString("destination")));
    }

    public void duplicate(RoutingContext routingContext) {
        answer(routingContext, () -> duplicate(projectId(routingContext),
                routingContext.request().getParam("path"), routingContext.request().getParam("title")));
    }

    // ===== the same folder jobs answering {status: OK}, or 400 (API hosts, database configurations) =====

    /** Body: {path, name}. */
    public void renameWithStatus(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        answerStatus(routingContext, "Unable to rename", request, () -> rename(projectId(routingContext), request.getString("path"), request.getString("name")));
    }

    /** Body: {from, to}: moves a folder or model into the folder `to`. */
    public void moveWithStatus(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        // A missing "to" defaults to "", the root.
        answerStatus(routingContext, "Unable to move", request, () -> move(projectId(routingContext), request.getString("from"), request.getString("to", "")));
    }

    /** Body: {path}. */
    public void createDirectoryWithStatus(RoutingContext routingContext) {
        JsonObject request = routingContext.body().asJsonObject();
        answerStatus(routingContext, "Unable to create folder", request, () -> createDirectory(projectId(routingContext), request.getString("path")));
    }

    public interface Work {
        Object run() throws Exception;
    }

    /** Answers the work's result as JSON with 200, or 422 with an ErrorResponse when it fails. */
    public static void answer(RoutingContext routingContext, Work work) {
        // Errors report the request's path as the request and use the exception's own message.
        answer(routingContext, 422, null, routingContext.request().path(), work);
    }

    /**
     * Answers the work's result as JSON with 200, or else the fail status (422: error code 1, else 0) with an
     * ErrorResponse of the message (or the error's own) and the request.
     */
    public static void answer(RoutingContext routingContext, int failStatus, String message, Object request, Work work) {
        try {
            respond(routingContext, 200, work.run());
        } catch (Exception e) {
            // The error code is "1" for status 422 and "0" for any other status.
            respond(routingContext, failStatus, new ErrorResponse(failStatus == 422 ? "1" : "0",
                    message == null ? e.getMessage() : message, request, e).getErrorResponse());
        }
    }

    private interface Job {
        void run() throws Exception;
    }

    /** Does the job and answers {status: OK}, or 400 with an ErrorResponse of the message and the request. */
    private static void answerStatus(RoutingContext routingContext, String message, Object request, Job job) {
        // Wraps a job that returns nothing into a Work that returns {status: OK}.
        answer(routingContext, 400, message, request, () -> {
            job.run();
            return new JsonObject().put("status", "OK");
        });
    }

    public static void respond(RoutingContext routingContext, int statusCode, Object body) {
        // Json.encodePrettily writes lists, maps and JsonObjects as indented JSON.
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(body));
    }
}
