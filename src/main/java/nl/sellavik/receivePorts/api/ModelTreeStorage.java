package nl.sellavik.receivePorts.api;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.util.Logger;
import josf.util.ObjectMapper;

import webApp.Starter;

/**
 * Models kept as `<project>/<folder>/<sub folders>/<id>/<fileName>` (folders are directories
 * without a model file), with `trash/<id>` and `history` directories left out of every read:
 * the storage of API hosts and database configurations.
 */
public class ModelTreeStorage {

    private static final Logger LOG = Logger.getLogger(ModelTreeStorage.class.getName());

    private final Path folder;
    private final String fileName;

    public ModelTreeStorage(String fileName, String... folder) {
        this.folder = Paths.get("", folder);
        this.fileName = fileName;
    }

    public Path base(String projectId) {
        return Paths.get(Starter.getWorkspace().getProject(projectId).getLocation()).resolve(folder);
    }

    public Path trash(String projectId) {
        return base(projectId).resolve("trash");
    }

    public static Path resolveWithin(Path base, String relative) {
        Path resolved = base.resolve(relative == null ? "" : relative);
        if (!resolved.normalize().startsWith(base.normalize())) {
            throw new IllegalArgumentException(String.format("Invalid path `%s`", relative));
        }
        return resolved;
    }

    private boolean skipped(Path base, Path path) {
        return path.startsWith(base.resolve("trash"))
                || path.toString().endsWith(File.separator + "history")
                || path.toString().contains(File.separator + "history" + File.separator);
    }

    private List<Path> modelFiles(String projectId) {
        Path base = base(projectId);
        try (Stream<Path> paths = Files.walk(base)) {
            return paths.filter(path -> !skipped(base, path))
                    .filter(path -> path.getFileName().toString().equals(fileName))
                    .collect(Collectors.toList());
        } catch (NoSuchFileException missing) {
            return Collections.emptyList();
        } catch (IOException readError) {
            LOG.error("Error retrieving models: ", readError);
            return Collections.emptyList();
        }
    }

    /** The directory of the model with this id, if present. */
    public Optional<Path> find(String projectId, String id) {
        return modelFiles(projectId).stream().map(Path::getParent)
                .filter(dir -> dir.getFileName().toString().equals(id)).findFirst();
    }

    public <T> T read(String projectId, String id, Class<T> type) throws IOException {
        Path dir = find(projectId, id).orElseThrow(() -> new NoSuchFileException(id));
        return ObjectMapper.getMapper().readValue(dir.resolve(fileName).toFile(), type);
    }

    public <T> List<T> all(String projectId, Class<T> type) {
        List<T> models = new ArrayList<>();
        for (Path file : modelFiles(projectId)) {
            try {
                models.add(ObjectMapper.getMapper().readValue(file.toFile(), type));
            } catch (IOException readError) {
                LOG.error("Error reading model " + file, readError);
            }
        }
        return models;
    }

    /** Writes the model into `<folder path>/<id>/`, or over the model's present file. */
    public Path write(String projectId, String folderPath, String id, Object model) throws IOException {
        Path dir = find(projectId, id).orElse(resolveWithin(resolveWithin(base(projectId), folderPath), id));
        Files.createDirectories(dir);
        Files.writeString(dir.resolve(fileName), ObjectMapper.getMapper().writeValueAsString(model), StandardCharsets.UTF_8);
        return dir;
    }

    /** The model at `<folder path>/<id>` as stored. */
    public String readByPath(String projectId, String path) throws IOException {
        return Files.readString(resolveWithin(base(projectId), path).resolve(fileName), StandardCharsets.UTF_8);
    }

    /** Moves the model's directory to trash/&lt;id&gt;. */
    public void moveToTrash(String projectId, String id) throws IOException {
        Path dir = find(projectId, id).orElseThrow(() -> new NoSuchFileException(id));
        Path to = resolveWithin(trash(projectId), id);
        if (Files.exists(to)) throw new IOException("File already present in trash folder");
        Files.createDirectories(trash(projectId));
        Files.move(dir, to);
    }

    public void createDirectory(String projectId, String path) throws IOException {
        Files.createDirectories(resolveWithin(base(projectId), path));
    }

    /** Renames the folder (or model directory) at path to newName, in the same parent. */
    public void rename(String projectId, String path, String newName) throws IOException {
        Path from = resolveWithin(base(projectId), path);
        Files.move(from, resolveWithin(from.getParent(), newName));
    }

    /** Moves the folder or model directory at `from` into the folder `to`. */
    public void move(String projectId, String from, String to) throws IOException {
        Path source = resolveWithin(base(projectId), from);
        Path target = resolveWithin(base(projectId), to);
        Files.createDirectories(target);
        Files.move(source, target.resolve(source.getFileName()));
    }

    /**
     * The folder tree: {name, path, type "folder", children: [folders..., {name (=id), path,
     * type "model", id, title}]}. The title is the model's `title` or `displayName`.
     */
    public JsonObject tree(String projectId) throws IOException {
        Path base = base(projectId);
        Files.createDirectories(base);
        return node(base, base);
    }

    private JsonObject node(Path base, Path dir) throws IOException {
        String relative = base.relativize(dir).toString().replace(File.separatorChar, '/');
        Path modelFile = dir.resolve(fileName);
        if (Files.exists(modelFile)) {
            JsonObject model = new JsonObject(Files.readString(modelFile, StandardCharsets.UTF_8));
            return new JsonObject().put("name", dir.getFileName().toString()).put("path", relative).put("type", "model")
                    .put("id", model.getString("id")).put("title", model.getString("title", model.getString("displayName")));
        }
        JsonArray children = new JsonArray();
        try (Stream<Path> list = Files.list(dir)) {
            for (Path child : list.filter(Files::isDirectory).filter(child -> !skipped(base, child)).sorted().collect(Collectors.toList())) {
                children.add(node(base, child));
            }
        }
        return new JsonObject().put("name", dir.equals(base) ? "" : dir.getFileName().toString()).put("path", relative)
                .put("type", "folder").put("children", children);
    }

    /**
     * Every stored step of the project (outside the API and database model folders, trash and
     * history) with a `stepKey` object whose `idKey` is id: [{file, title}] of the files.
     */
    public static JsonArray usages(String projectId, String stepKey, String idKey, String id) {
        JsonArray found = new JsonArray();
        forEachReferringFile(projectId, stepKey, idKey, id, (file, json) -> {
            String title = json instanceof JsonObject object ? object.getString("title") : null;
            found.add(new JsonObject().put("file", file).put("title", title));
            return false;
        });
        return found;
    }

    public interface Referrer {
        /** Answers true when the json was changed and must be written back. */
        boolean accept(String file, Object json);
    }

    public static void forEachReferringFile(String projectId, String stepKey, String idKey, String id, Referrer referrer) {
        Path root = Paths.get(Starter.getWorkspace().getProject(projectId).getLocation());
        try (Stream<Path> paths = Files.walk(root)) {
            for (Path file : paths.filter(path -> path.toString().endsWith(".json")).collect(Collectors.toList())) {
                String relative = root.relativize(file).toString().replace(File.separatorChar, '/');
                if (relative.startsWith("apis/") || relative.startsWith("databases/")
                        || relative.contains("/trash/") || relative.contains("/history/")) continue;
                String text = Files.readString(file, StandardCharsets.UTF_8);
                if (!text.contains(id)) continue;
                Object json = text.trim().startsWith("[") ? new JsonArray(text) : new JsonObject(text);
                if (findSteps(json, stepKey, idKey, id).isEmpty()) continue;
                if (referrer.accept(relative, json)) {
                    Files.writeString(file, json.toString(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException | RuntimeException readError) {
            LOG.error("Error collecting usages: ", readError);
        }
    }

    /** The `stepKey` objects anywhere in json whose `idKey` is id. */
    public static List<JsonObject> findSteps(Object json, String stepKey, String idKey, String id) {
        List<JsonObject> steps = new ArrayList<>();
        if (json instanceof JsonObject object) {
            for (String key : object.fieldNames()) {
                Object value = object.getValue(key);
                if (key.equals(stepKey) && value instanceof JsonObject step && id.equals(step.getString(idKey))) steps.add(step);
                else steps.addAll(findSteps(value, stepKey, idKey, id));
            }
        } else if (json instanceof JsonArray array) {
            for (Object value : array) steps.addAll(findSteps(value, stepKey, idKey, id));
        }
        return steps;
    }
}
