/*
 * Stores API resources as JSON files on disk, one directory per resource ID under the project's
 * apis/resources folder, and serves Vert.x routes that create, update, read, list, trash and
 * duplicate them. Every path is built by getWorkingDirectory and resolveWithin, which locate the
 * project through the workspace and reject IDs that normalize outside the base folder. Host
 * listings scan only the direct subdirectories and filter by apiHostId, while the single lookup by
 * ID and the V3 listing walk the whole tree, skipping trash and history paths. Deleting first
 * removes dependent requests through RequestRoutes and then moves the resource directory into
 * trash.
 */
package nl.sellavik.receivePorts.api;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.vertx.core.buffer.Buffer;
import io.vertx.core.json.Json;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.BufferedWriter;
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

import josf.model.StorableObjectModel;
import josf.model.apiModelling.Resource;
import josf.util.Logger;
import josf.util.ObjectMapper;
import josf.util.StringUtils;

import nl.sellavik.models.ErrorResponse;
import nl.sellavik.utility.IdSequence;

import org.hashids.Hashids;

import webApp.Starter;

public class ResourceRoutes {

    /**
     * Generates resource IDs from the current time plus a sequence value; the salt, minimum length
     * of 3 and alphabet fix the shape of new IDs, so changing them changes how new directories are
     * named while existing ones keep their names.
     */
    private static Hashids hashids = new Hashids("resource", 3, "acefghkopqrstxy123456789");
    /**
     * Name of the JSON file inside each resource directory; reads and writes both resolve it
     * against the directory named by the resource ID.
     */
    private static String fileName = "resource.json";
    private static Logger LOG = Logger.getLogger(ResourceRoutes.class.getName());

    public static void create(RoutingContext routingContext) {
        createOrUpdate(routingContext, true);
    }

    public static void update(RoutingContext routingContext) {
        createOrUpdate(routingContext, false);
    }

    /**
     * Returns the stored JSON of one resource, by the ID in the path, without mapping it through
     * Resource; a blank ID, a missing directory or an unreadable file all give a 422 whose
     * ErrorResponse carries the ID.
     */
    public static void read(RoutingContext routingContext) {
        int statusCode = 200;
        String resourceId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");

        JsonObject response;
        try {
            if (StringUtils.IsNullBlankOrEmtpy(resourceId)) throw new IllegalArgumentException("Provide a resource ID to retrieve");
            Path workingDirectory = getWorkingDirectory(projectId, resourceId);
            if (!Files.exists(workingDirectory)) throw new IllegalArgumentException(String.format("Unable to find host with ID `%s`", resourceId));
            else {
                Path resourceFile = workingDirectory.resolve(fileName);
                response = new JsonObject(new String(Files.readAllBytes(resourceFile)));
            }
        } catch (IOException | IllegalArgumentException e) {
            response = new ErrorResponse("1", "Error reading host file", resourceId, e).getErrorResponse();
            statusCode = 422;
        }

        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Finds a resource by ID anywhere below the resources folder, so nested resource files are
     * found too; returns null and logs the IOException when nothing matches or the file can't be
     * parsed.
     */
    public static Resource read(String projectId, String resourceId) {
        try {
            Path basePath = getWorkingDirectory(projectId, "");
            Path trashPath = basePath.resolve("trash");

            Optional<Path> foundResource;
            // try-with-resources closes the directory handles that Files.walk keeps open.
            try (Stream<Path> walk = Files.walk(basePath)) {
                // Keeps only resource.json files whose parent directory is named exactly
                // resourceId, outside trash and any history directory; for example
                // resources/abc/resource.json matches ID abc, while
                // resources/abc/history/x/resource.json is skipped.
                foundResource = walk
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(path -> !path.equals(basePath))
                    .filter(p -> p.endsWith(fileName))
                    .filter(p -> p.getParent().getFileName().toString().equals(resourceId))
                    .parallel()
                    .findFirst();
            }

            // orElseThrow turns "not found" into an IOException, so it shares the logging and null
            // return below.
            return ObjectMapper.getMapper().readValue(foundResource.orElseThrow(IOException::new).toFile(), Resource.class);

        } catch (IOException resourceNotFound) {
            LOG.error(resourceNotFound);
        }
        return null;
    }

    /**
     * Lists one host's resources; here the path parameter id is a host ID, not a resource ID. Only
     * a blank host ID gives 422, because files that fail to read are skipped inside getResources.
     */
    public static void readAll(RoutingContext routingContext) {
        int statusCode = 200;
        String hostId = routingContext.request().getParam("id");
        String projectId = routingContext.request().headers().get("project-id");

        JsonObject response;
        try {
            if (StringUtils.IsNullBlankOrEmtpy(hostId)) throw new IllegalArgumentException("Provide a host ID to retrieve");
            else {
                List<Resource> allResources = getResources(projectId, hostId);

                response = new JsonObject();
                response.put("resources", allResources);

            }
        } catch (IllegalArgumentException e) {
            response = new ErrorResponse("1", "Error reading request file", hostId, e).getErrorResponse();
            statusCode = 422;
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Returns a light list of the host's resources as StorableObjectModel items with ID, title,
     * description and type "resource"; if serialization fails the status is 422 and the body is
     * empty, with content-length taken from the buffer.
     */
    public static void readStorableObjectResources(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");
        String hostId = routingContext.request().getParam("hostId");

        Stream<StorableObjectModel> resources = getResources(projectId, hostId).stream().parallel()
                .map(resource -> {
                    StorableObjectModel model = new StorableObjectModel();
                    model.setId(resource.id);
                    model.setTitle(resource.title);
                    model.setDescription(resource.description);
                    model.setObjectType("resource");
                    return model;
                });

        Buffer response = Buffer.buffer();
        try {
            response.appendString(ObjectMapper.getMapper().writeValueAsString(resources.collect(Collectors.toList())));
        } catch (JsonProcessingException e) {
            statusCode = 422;
        }

        routingContext.response()
                .putHeader("content-type", "application/json; charset=utf-8")
                .putHeader("content-length", "" + response.length())
                .setStatusCode(statusCode)
                .end(response);
    }

    /**
     * Reads resource.json from each direct subdirectory except trash; directories without a
     * readable, parseable file are printed and skipped. The result is then narrowed to resources
     * whose apiHostId equals hostId. If the folder is missing, listFiles returns null and the list
     * stays empty.
     */
    private static List<Resource> getResources(String projectId, String hostId) {
        Path workingDirectory = getWorkingDirectory(projectId, "");

        File[] directories = workingDirectory.toFile().listFiles(File::isDirectory);
        List<Resource> allResources = new ArrayList<>();

        if (directories != null) {
            for (File directory : directories) {
                if (!directory.getName().equals("trash")) {
                    try {
                        byte[] encoded = Files.readAllBytes(directory.toPath().resolve(fileName));
                        Resource resource = ObjectMapper.getMapper().readValue(new String(encoded, StandardCharsets.UTF_8), Resource.class);
                        allResources.add(resource);
                    } catch (IOException readError){
                        System.out.println(readError);
                    }

                }
            }
        }

        //filter resources that are not of the current host.
        allResources = allResources.stream().filter(resource -> resource.apiHostId.equals(hostId)).collect(Collectors.toList());
        return allResources;
    }

    public static void readAllV3(RoutingContext routingContext) {
        int statusCode = 200;
        String projectId = routingContext.request().headers().get("project-id");

        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(readAllModelsV3(projectId)));
    }

    /**
     * Parses every non-directory file under the resources folder, outside trash and history paths,
     * as a Resource, logging and skipping files that fail; a missing root gives an empty list.
     * Unlike getResources, no host filter is applied.
     */
    public static List<Resource> readAllModelsV3(String projectId) {
        Path root = getWorkingDirectory(projectId, "");
        Path trashPath = root.resolve("trash");
        try {
            return Files.walk(root)
                    .filter(path -> !path.toString().endsWith(File.separator + "history"))
                    .filter(path -> !path.startsWith(trashPath))
                    .filter(path -> !path.toString().contains(File.separator + "history" + File.separator))
                    .filter(path -> !Files.isDirectory(path))
                    .flatMap(modelPath -> {
                        try {
                            Resource model = ObjectMapper.getMapper().readValue(modelPath.toFile(), Resource.class);
                            return Stream.of(model);
                        } catch (IOException e) {
                            LOG.error("Error retrieving models from resources: ", e);
                            return Stream.empty();
                        }
                    }).collect(Collectors.toList());
        } catch (NoSuchFileException noSuchFileException) {
            return Collections.emptyList();
        } catch (IOException readError) {
            LOG.error("Error retrieving models from resources: ", readError);
        }
        return Collections.emptyList();
    }



    /**
     * Sends the resource named by the path ID to trash after deleting its requests; an ID already
     * in trash or one that leaves the base folder gives a 400 carrying the exception message.
     */
    public static void delete(RoutingContext routingContext) {
        int statusCode = 200;
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");

        try {
            String id = routingContext.request().getParam("id");
            deleteResource(projectId, id);
            response.put("status", "OK");
        } catch (IOException | IllegalArgumentException ioEx) {
            statusCode = 400;
            response = new ErrorResponse("0", ioEx.getMessage()).getErrorResponse();
        }

        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    private static void deleteResource(String projectId, String id) throws IOException {
        // Checking trash before RequestRoutes.deleteByResource keeps the requests from being
        // deleted when the move would fail anyway.
        if (Files.exists(resolveWithin(getTrashDirectory(projectId), id))) throw new IOException("Resource file already present in trash folder");
        RequestRoutes.deleteByResource(projectId, id);
        moveResourceToTrash(projectId, id);
    }

    private static void moveResourceToTrash(String projectId, String id) throws IOException {
        Path from = getWorkingDirectory(projectId, id);
        Path trash = getTrashDirectory(projectId);
        // Creates trash on first use so the move target has an existing parent.
        Files.createDirectories(trash);
        Path to = resolveWithin(trash, id);

        if (Files.exists(to)) throw new IOException("Resource file already present in trash folder");
        // Moves the whole resource directory, so any files next to resource.json go with it;
        // Files.move throws an IOException when from does not exist.
        Files.move(from, to);
    }

    private static Path getTrashDirectory(String projectId) {
        return getWorkingDirectory(projectId, "").resolve("trash");
    }

    /**
     * Looks the project up in the workspace on every call and resolves id under
     * <location>/apis/resources; an empty id gives the resources folder itself.
     */
    private static Path getWorkingDirectory(String projectId, String id) {
        String location = Starter.getWorkspace().getProject(projectId).getLocation();
        return resolveWithin(Paths.get(location, "apis", "resources"), id);
    }

    /**
     * Rejects any id that leaves base after normalization: for example "../x" resolves to a
     * sibling of base and throws IllegalArgumentException, which the route handlers turn into 4xx
     * responses.
     */
    private static Path resolveWithin(Path base, String id) {
        Path resolved = base.resolve(id);
        if (!resolved.normalize().startsWith(base.normalize())) {
            throw new IllegalArgumentException(String.format("Invalid resource ID `%s`", id));
        }
        return resolved;
    }

    /**
     * Shared by create and update: both parse the body into a Resource and overwrite resource.json
     * in the directory named by its ID. The flag is not read here, so a missing ID gets a new one
     * in either case and a supplied ID replaces any existing file.
     */
    private static void createOrUpdate(RoutingContext routingContext, boolean create) {
        int statusCode = 200;
        JsonObject request = routingContext.body().asJsonObject();
        JsonObject response = new JsonObject();
        String projectId = routingContext.request().headers().get("project-id");

        try {
            Resource resource = ObjectMapper.getMapper().readValue(request.toString(), Resource.class);
            // A host ID is required because host listings select resources by apiHostId.
            if (StringUtils.IsNullBlankOrEmtpy(resource.apiHostId)) throw new IllegalArgumentException("Unable to create a path without a host file.");
            // Time and sequence value are encoded into one short string; two IDs made in the same
            // millisecond differ as long as the sequence values differ.
            if (resource.id == null) resource.id = hashids.encode(System.currentTimeMillis(), IdSequence.next());

            Path workingDirectory = getWorkingDirectory(projectId, resource.id);
            Files.createDirectories(workingDirectory);
            Path resourceFile = workingDirectory.resolve(fileName);

            // Re-encoding the parsed Resource means only fields the model maps are stored and
            // returned, and the response echoes what was written, including a generated ID.
            response = new JsonObject(Json.encode(resource));

            BufferedWriter writer = Files.newBufferedWriter(resourceFile, StandardCharsets.UTF_8);
            writer.write(response.toString());
            writer.close();

        } catch (IOException | IllegalArgumentException e) {
            response = new ErrorResponse("1", "Resource file request incorrect", request, e).getErrorResponse();
            statusCode = 422;
        }
        routingContext.response().setStatusCode(statusCode)
                .putHeader("content-type", "application/json; charset=utf-8")
                .end(Json.encodePrettily(response));
    }

    /**
     * Called when a host is removed: deletes the requests of all its resources in one call, then
     * trashes each resource directory. Directories that are already gone are skipped, and a failed
     * move is logged without stopping the others.
     */
    public static void deleteByHost(String projectId, String hostId) {
        List<Resource> resources = getResources(projectId, hostId);
        if (resources.isEmpty()) return;

        RequestRoutes.deleteByResources(projectId, resources.stream().map(resource -> resource.id).collect(Collectors.toSet()));
        resources.forEach(resource -> {
            if (!Files.exists(getWorkingDirectory(projectId, resource.id))) return;
            try {
                moveResourceToTrash(projectId, resource.id);
            } catch (IOException moveException) {
                LOG.error("Error during deleting host.", moveException);
            }
        });
    }

    public static List<Resource> getResourcesFromHost(String projectId, String hostId) {
        return getResources(projectId, hostId);
    }

    /**
     * Changes the passed Resource in place, giving it a fresh ID and the new host, and writes it
     * to a new directory; write errors are only logged, so the returned object may have no file on
     * disk.
     */
    public static Resource duplicate(String projectId, Resource resource, String newHostId) {
        resource.id = hashids.encode(System.currentTimeMillis(), IdSequence.next());
        resource.apiHostId = newHostId;

        Path workingDirectory = getWorkingDirectory(projectId, resource.id);

        try {
            Files.createDirectories(workingDirectory);
            Path resourceFile = workingDirectory.resolve(fileName);

            BufferedWriter writer = Files.newBufferedWriter(resourceFile, StandardCharsets.UTF_8);
            writer.write(ObjectMapper.getMapper().writeValueAsString(resource));
            writer.close();
        } catch (IOException e) {
            LOG.error("Error duplicating resource.", e);
        }

        return resource;
    }
}
