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
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import josf.util.ObjectMapper;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.utility.IdSequence;

import org.hashids.Hashids;

import webApp.Starter;

/**
 * A folder of the project holding JSON models as {@code <folder>/<sub folders>/<id>/<fileName>} (the layout of the
 * traditional test cases). Deleted items are moved to the top-level {@code trash/<id>}; {@code trash} and any
 * {@code history} folder are skipped by every read. Paths in and out are relative to the folder.
 */
public class ModelFolder {

    public static final String TRASH = "trash";

    private final String folder;
    private final String fileName;
    private final Hashids hashids;

    public ModelFolder(String folder, String fileName, String salt) {
        this.folder = folder;
        this.fileName = fileName;
        this.hashids = new Hashids(salt, 3, "acefghkopqrstxy123456789");
    }

    public String newId() {
        return hashids.encode(System.currentTimeMillis(), IdSequence.next());
    }

    public Path root(String projectId) {
        return Paths.get(Starter.getWorkspace().getProject(projectId).getLocation()).resolve(folder).normalize();
    }

    /** The item at a relative path (null or "" is the folder itself); a path out of the folder or into trash throws. */
    public Path resolve(String projectId, String path) {
        Path root = root(projectId);
        Path resolved = root.resolve(path == null ? "" : path).normalize();
        if (!resolved.startsWith(root) || (!resolved.equals(root) && root.relativize(resolved).getName(0).toString().equals(TRASH)))
            throw new IllegalArgumentException(String.format("Invalid path `%s`", path));
        return resolved;
    }

    public String relative(String projectId, Path path) {
        return root(projectId).relativize(path).toString().replace(File.separatorChar, '/');
    }

    public boolean isModel(Path dir) {
        return Files.isRegularFile(dir.resolve(fileName));
    }

    /** Every model file outside trash and history, sorted by path. */
    public List<Path> files(String projectId) {
        Path root = root(projectId);
        if (!Files.isDirectory(root)) return new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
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
        JsonObject stored = model.copy();
        stored.remove("path");
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(fileName), stored.encodePrettily(), StandardCharsets.UTF_8);
    }

    public List<JsonObject> readAll(String projectId) {
        List<JsonObject> models = new ArrayList<>();
        for (Path file : files(projectId)) {
            try {
                models.add(readWithPath(projectId, file.getParent()));
            } catch (IOException | RuntimeException unreadable) {
                // a file that is not JSON is no model
            }
        }
        return models;
    }

    public <T> List<T> readAll(String projectId, Class<T> type) {
        return readAll(projectId).stream().map(model -> {
            model.remove("path");
            try {
                return ObjectMapper.getMapper().readValue(model.encode(), type);
            } catch (IOException mappingError) {
                throw new UncheckedIOException(mappingError);
            }
        }).toList();
    }

    /** The folder of the model with this id. */
    public Path find(String projectId, String id) {
        return files(projectId).stream().map(Path::getParent)
                .filter(dir -> dir.getFileName().toString().equals(id))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(String.format("Unable to find a model with ID `%s`", id)));
    }

    /** A new model from the body; the body's {@code path} names the folder it goes in. */
    public JsonObject create(String projectId, JsonObject body) throws IOException {
        JsonObject model = body.copy();
        Path dir = resolve(projectId, (String) model.remove("path"));
        String id = newId();
        model.put("id", id);
        write(dir.resolve(id), model);
        return model.put("path", relative(projectId, dir.resolve(id)));
    }

    /** Overwrites the stored model with the body's id. */
    public JsonObject update(String projectId, JsonObject body) throws IOException {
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
        if (item.equals(root(projectId)) || !Files.isDirectory(item) || !item.getFileName().toString().equals(id))
            throw new IllegalArgumentException(String.format("Nothing with ID `%s` at `%s`", id, path));
        Path trash = root(projectId).resolve(TRASH);
        Files.createDirectories(trash);
        if (Files.exists(trash.resolve(id))) throw new IOException("Already present in trash folder: " + id);
        Files.move(item, trash.resolve(id));
        return new JsonObject().put("status", "OK");
    }

    /** A model gets the name as title; a folder is renamed. */
    public JsonObject rename(String projectId, String path, String name) throws IOException {
        Path item = resolve(projectId, path);
        if (isModel(item)) {
            JsonObject model = read(item).put("title", name);
            write(item, model);
            return model.put("path", relative(projectId, item));
        }
        if (item.equals(root(projectId)) || !Files.isDirectory(item))
            throw new IllegalArgumentException(String.format("Not a folder: `%s`", path));
        Path renamed = resolve(projectId, relative(projectId, item.resolveSibling(name)));
        if (Files.exists(renamed)) throw new IllegalArgumentException("Already exists: " + relative(projectId, renamed));
        Files.move(item, renamed);
        return new JsonObject().put("path", relative(projectId, renamed));
    }

    /** Moves the model or folder at the path into the destination folder. */
    public JsonObject move(String projectId, String path, String destination) throws IOException {
        Path item = resolve(projectId, path);
        Path target = resolve(projectId, destination);
        if (item.equals(root(projectId)) || !Files.isDirectory(item) || target.startsWith(item) || isModel(target))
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
        write(item.resolveSibling(id), copy);
        return copy.put("path", relative(projectId, item.resolveSibling(id)));
    }

    /** The folders and models: {name, path, type: folder, children} and {name: title, path, type: model, id, title}. */
    public JsonObject tree(String projectId) throws IOException {
        Path root = root(projectId);
        return node(projectId, root).put("name", "");
    }

    private JsonObject node(String projectId, Path dir) throws IOException {
        if (isModel(dir)) {
            JsonObject model = read(dir);
            return new JsonObject().put("name", model.getString("title")).put("path", relative(projectId, dir))
                    .put("type", "model").put("id", model.getString("id")).put("title", model.getString("title"));
        }
        List<JsonObject> children = new ArrayList<>();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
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
                if (keys.contains(key) && value.equals(object.getValue(key))) return true;
                if (refersTo(object.getValue(key), keys, value)) return true;
            }
        } else if (json instanceof JsonArray array) {
            for (Object item : array) if (refersTo(item, keys, value)) return true;
        }
        return false;
    }

    /** {type, id, title, path} of every model the test holds for. */
    public List<JsonObject> usages(String projectId, String type, Predicate<JsonObject> uses) {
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
            String before = model.encode();
            rewrite(model, change);
            if (!before.equals(model.encode())) {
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
            for (int i = array.size() - 1; i >= 0; i--) {
                if (array.getValue(i) instanceof JsonObject item) {
                    JsonObject result = change.apply(item);
                    if (result == null) {
                        array.remove(i);
                        continue;
                    }
                    array.set(i, result);
                }
                rewrite(array.getValue(i), change);
            }
        }
    }

    public interface Work {
        Object run() throws Exception;
    }

    /** Answers the work's result as JSON with 200, or 422 with an ErrorResponse when it fails. */
    public static void answer(RoutingContext routingContext, Work work) {
        int statusCode = 200;
        Object response;
        try {
            response = work.run();
        } catch (Exception e) {
            statusCode = 422;
            response = new ErrorResponse("1", e.getMessage(), routingContext.request().path(), e).getErrorResponse();
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }
}
