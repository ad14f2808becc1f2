/*
 * Serves the project's file repository as plain files and folders rather than model files, so
 * STORE only supplies the project root, relative paths, path resolution and trash moves. Each
 * handler resolves the requested path against that root, does the java.nio work inside
 * ModelFolder.answer, and returns either a file node built by file() or the item's new relative
 * path. The trash folder at the root of the repository is hidden from both readAll and
 * getDirectoryStructure. usage reads every peripheral test case to map each requirement file id to
 * the test cases that name it.
 */
package nl.sellavik.receivePorts;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.FileUpload;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import josf.model.base.ModelFolder;
import josf.peripheral.PeripheralStorage;
import josf.peripheral.PeripheralTestCase;

/**
 * The project's {@code file-repository/}: files (requirements, test data) and folders. A file is known by its path
 * relative to that folder, the id the peripheral requirements name in {@code fileIds}. Deleted files and folders go
 * to {@code file-repository/trash/<name>-<time stamp>}.
 */
public class FilesController {

    /** Plain files, no model files: only its folder, path and trash jobs are used. */
    private static final ModelFolder STORE = new ModelFolder("file-repository", null, "file");

    /**
     * Each call looks up the repository root again from the project id of the current request.
     */
    private static Path root(RoutingContext routingContext) {
        return STORE.root(ModelFolder.projectId(routingContext));
    }

    /**
     * The size is read at the moment the node is built, so a file that disappears after being
     * listed makes Files.size throw an IOException out of the answer lambda.
     */
    private static JsonObject file(Path root, Path file) throws IOException {
        return new JsonObject().put("name", file.getFileName().toString()).put("path", ModelFolder.relative(root, file))
                .put("type", "file").put("size", Files.size(file));
    }

    /** Every file outside the trash: {name, path, type, size}. */
    public static void readAll(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> {
            Path root = root(routingContext);
            JsonArray files = new JsonArray();
            // A project that has no repository folder yet gets an empty array, rather than the
            // exception Files.walk throws on a missing start path.
            if (!Files.isDirectory(root)) return files;
            // try-with-resources closes the open directory handles of the walk, even when file()
            // throws.
            try (Stream<Path> walk = Files.walk(root)) {
                // The trash test looks only at the first element of the relative path, so
                // everything at any depth under the root's trash folder is skipped. A folder named
                // trash deeper in the tree is still listed. The result is in Path order.
                for (Path file : walk.filter(Files::isRegularFile).filter(p -> !root.relativize(p).getName(0).toString().equals(ModelFolder.TRASH)).sorted().toList())
                    files.add(file(root, file));
            }
            return files;
        });
    }

    /** The folders and files: {name, path, type: folder, children} and {name, path, type: file, size}. */
    public static void getDirectoryStructure(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> {
            Path root = root(routingContext);
            // Replaces the root folder's own name with an empty one, so the top node of the tree
            // has no name.
            return node(root, root).put("name", "");
        });
    }

    /**
     * Builds the tree by recursion, one call per folder. A path that is not a directory yields a
     * folder node with no children instead of an error.
     */
    private static JsonObject node(Path root, Path dir) throws IOException {
        JsonArray children = new JsonArray();
        if (Files.isDirectory(dir)) {
            try (Stream<Path> list = Files.list(dir)) {
                // The trash test compares with root/trash only, so it hides the trash folder at
                // the top level alone. Sorting by isRegularFile puts folders (false) before files
                // (true), then sorts by name; for example b.txt, folder a and folder c come out as
                // a, c, b.txt.
                for (Path child : list.filter(child -> !child.equals(root.resolve(ModelFolder.TRASH)))
                        .sorted(Comparator.comparing((Path child) -> Files.isRegularFile(child)).thenComparing(Path::getFileName)).toList())
                    children.add(Files.isDirectory(child) ? node(root, child) : file(root, child));
            }
        }
        return new JsonObject().put("name", dir.getFileName().toString()).put("path", ModelFolder.relative(root, dir))
                .put("type", "folder").put("children", children);
    }

    /** Per file in use, the peripheral test cases naming it among their requirement files: {path: [{type, id, title}]}. */
    public static void usage(RoutingContext routingContext) {
        String projectId = ModelFolder.projectId(routingContext);
        ModelFolder.answer(routingContext, () -> {
            JsonObject usages = new JsonObject();
            // The map is built again on every request from the stored peripheral test cases, with
            // nothing cached between calls.
            for (PeripheralTestCase testCase : PeripheralStorage.readAllTestCases(projectId)) {
                // Test cases without requirements or without fileIds add nothing to the map.
                if (testCase.getRequirements() == null || testCase.getRequirements().getFileIds() == null) continue;
                for (String fileId : testCase.getRequirements().getFileIds()) {
                    // The first mention of a file id creates its array. A test case that lists the
                    // same file twice appears twice under that file.
                    if (!usages.containsKey(fileId)) usages.put(fileId, new JsonArray());
                    usages.getJsonArray(fileId).add(new JsonObject().put("type", "peripheral-test-case")
                            .put("id", testCase.getId()).put("title", testCase.getTitle()));
                }
            }
            return usages;
        });
    }

    /** Adds the uploaded file (or else the request body) as the file at the path. */
    public static void create(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> {
            Path root = root(routingContext);
            Path target = ModelFolder.resolve(root, routingContext.request().getParam("path"));
            // Missing parent folders are created, so an upload can go into new subfolders.
            Files.createDirectories(target.getParent());
            // Without a multipart upload, the raw request body is written instead, and a missing
            // body gives an empty file. Files.write with its default options replaces any existing
            // file.
            if (routingContext.fileUploads().isEmpty()) Files.write(target, routingContext.body().buffer() == null ? new byte[0] : routingContext.body().buffer().getBytes());
            else {
                // Only the first uploaded file is used, and any further uploads are ignored.
                FileUpload upload = routingContext.fileUploads().get(0);
                // Copies from the temporary file where the upload was stored, replacing a file
                // that is already at the target.
                Files.copy(Paths.get(upload.uploadedFileName()), target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            return file(root, target);
        });
    }

    public static void createDirectory(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> {
            Path root = root(routingContext);
            // Unlike create and delete, which read the path from a query parameter, this method
            // reads it from the JSON body. An existing folder is not an error here.
            Path dir = ModelFolder.resolve(root, routingContext.body().asJsonObject().getString("path"));
            Files.createDirectories(dir);
            return new JsonObject().put("path", ModelFolder.relative(root, dir));
        });
    }

    /** Moves the file or folder at the path to trash/<name>-<time stamp>. */
    public static void delete(RoutingContext routingContext) {
        ModelFolder.answer(routingContext, () -> {
            Path root = root(routingContext);
            ModelFolder.toTrash(root, ModelFolder.resolve(root, routingContext.request().getParam("path")));
            return new JsonObject().put("status", "OK");
        });
    }

    /** Body {path, name}: the file or folder gets the new name. */
    public static void rename(RoutingContext routingContext) {
        JsonObject body = routingContext.body().asJsonObject();
        ModelFolder.answer(routingContext, () -> {
            Path root = root(routingContext);
            Path item = ModelFolder.resolve(root, body.getString("path"));
            // The new path sits in the same folder as the item. Files.move without options throws
            // when that name is already taken.
            Path renamed = ModelFolder.sibling(root, item, body.getString("name"));
            Files.move(item, renamed);
            return new JsonObject().put("path", ModelFolder.relative(root, renamed));
        });
    }

    /** Body {path, destination}: the file or folder moves into the destination folder. */
    public static void move(RoutingContext routingContext) {
        JsonObject body = routingContext.body().asJsonObject();
        ModelFolder.answer(routingContext, () -> {
            Path root = root(routingContext);
            Path item = ModelFolder.resolve(root, body.getString("path"));
            Path target = ModelFolder.resolve(root, body.getString("destination"));
            // The destination folder is created when it is missing. The item keeps its own file
            // name, and a file of that name already in the destination makes the move throw.
            Files.createDirectories(target);
            // Files.move returns the path where the item ended up, and the answer gives that path
            // relative to the root.
            return new JsonObject().put("path", ModelFolder.relative(root, Files.move(item, target.resolve(item.getFileName()))));
        });
    }

    /** Body {path, name}: a copy of the file next to it under the new name. */
    public static void duplicate(RoutingContext routingContext) {
        JsonObject body = routingContext.body().asJsonObject();
        ModelFolder.answer(routingContext, () -> {
            Path root = root(routingContext);
            Path item = ModelFolder.resolve(root, body.getString("path"));
            Path copy = ModelFolder.sibling(root, item, body.getString("name"));
            // Only regular files can be duplicated, so a folder or a missing path throws
            // IllegalArgumentException.
            if (!Files.isRegularFile(item))
                throw new IllegalArgumentException(String.format("Unable to duplicate `%s` as `%s`", body.getString("path"), body.getString("name")));
            // Without REPLACE_EXISTING, the copy throws when the new name already exists.
            Files.copy(item, copy);
            return file(root, copy);
        });
    }
}
