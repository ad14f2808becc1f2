/*
 * Keeps the certificate files and the certificates.json list in step: each change reads the whole
 * list, edits it and writes it back with AtomicFiles. Routes run through
 * SecretStorageRoutes.answer with the project from the project-id header, so a returned Integer
 * becomes the status and exceptions become 422 or 423. list(Path) and listed are shared with
 * SecretStorageRoutes for secrets.json. getController builds a keystore controller from a test
 * context's preferences.
 */
package nl.sellavik.receivePorts.security;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import josf.security.certificate.CertificateController;
import josf.test.TestContext;
import josf.util.AtomicFiles;

import nl.sellavik.receivePorts.ActionRoutes;

import webApp.Starter;

/**
 * The project's certificates: files in security/certificates/, listed in
 * security/certificates.json as [{alias, fileName, enabled}]. The enabled ones are added to the
 * keystore of each test context that starts.
 */
public class CertificateRoutes {

    private static Path folder(String projectId) {
        return Paths.get(Starter.getWorkspace().getProject(projectId).getLocation(), "security", "certificates");
    }

    private static Path listPath(String projectId) {
        // resolveSibling places the list next to the certificates folder, at
        // security/certificates.json, not inside it.
        return folder(projectId).resolveSibling("certificates.json");
    }

    private static JsonArray list(String projectId) throws IOException {
        return list(listPath(projectId));
    }

    /** The JSON list in the file (certificates or secrets); empty when there is no file. */
    static JsonArray list(Path file) throws IOException {
        // A file that is not a JSON array makes the JsonArray constructor throw.
        return Files.exists(file) ? new JsonArray(Files.readString(file)) : new JsonArray();
    }

    /** The entry of the list with this alias, or null. */
    static JsonObject listed(JsonArray list, String alias) {
        // Non-object items are skipped, and the first entry with the alias wins.
        for (Object item : list) {
            if (item instanceof JsonObject entry && alias.equals(entry.getString("alias"))) return entry;
        }
        return null;
    }

    /** The aliases of the enabled certificates; none when the list cannot be read. */
    public static Collection<String> getAllAliases(String projectId) {
        List<String> aliases = new ArrayList<>();
        try {
            for (Object item : list(projectId)) {
                JsonObject certificate = (JsonObject) item;
                // An entry without enabled counts as enabled.
                if (certificate.getBoolean("enabled", true)) aliases.add(certificate.getString("alias"));
            }
        } catch (IOException e) {
            // list fails before anything is added, so the result here is empty.
            return aliases;
        }
        return aliases;
    }

    /**
     * The controller of the context's keystore: storePath and storePassword of its preferences, the
     * path taken as certificateSetup takes it.
     */
    public static CertificateController getController(String location, TestContext ctx) {
        var settings = ctx.getPreferences().securitySettings.certificateSettings;
        // Both settings pass through ActionRoutes.translateBuffers with the context before the
        // controller gets them.
        return new CertificateController(
                ActionRoutes.translateBuffers(settings.storePath, ctx),
                ActionRoutes.translateBuffers(settings.storePassword, ctx));
    }

    public static Path getCertificatePath(String alias, String projectId) throws IOException {
        JsonObject certificate = listed(list(projectId), alias);
        // An unknown alias is an IOException, which answer reports as 422.
        if (certificate == null) throw new IOException("No certificate `" + alias + "`");
        return folder(projectId).resolve(certificate.getString("fileName"));
    }

    private static byte[] content(JsonObject body) {
        String content = body.getString("content", "");
        // Text with a PEM header is used as ASCII bytes; anything else is read as MIME base64,
        // which tolerates line breaks. Missing content decodes to no bytes, which parse then
        // rejects.
        return content.contains("-----BEGIN") ? content.getBytes(StandardCharsets.US_ASCII) : Base64.getMimeDecoder().decode(content);
    }

    private static JsonObject describe(JsonObject entry, X509Certificate certificate) {
        // Works on a copy, so the list entry, which add has already written, gets no subject,
        // issuer or notAfter fields; notAfter is an ISO-8601 instant.
        return entry.copy()
                .put("subject", certificate.getSubjectX500Principal().getName())
                .put("issuer", certificate.getIssuerX500Principal().getName())
                .put("notAfter", certificate.getNotAfter().toInstant().toString());
    }

    private static X509Certificate parse(byte[] content) throws Exception {
        // Only the first certificate in the bytes is read.
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(content));
    }

    private static void answer(RoutingContext rc, int status, SecretStorageRoutes.Handler handler) {
        SecretStorageRoutes.answer(rc, rc.request().getHeader("project-id"), status, handler);
    }

    public static void readAll(RoutingContext rc) {
        answer(rc, 200, CertificateRoutes::list);
    }

    public static void read(RoutingContext rc) {
        answer(rc, 200, projectId -> {
            JsonObject certificate = listed(list(projectId), rc.pathParam("alias"));
            // A returned 404 becomes the status with an empty body; getCertificatePath reads the
            // list a second time.
            return certificate == null ? 404 : describe(certificate,
                    (X509Certificate) CertificateController.read(getCertificatePath(rc.pathParam("alias"), projectId)));
        });
    }

    /** Body {alias, fileName, content (PEM text or base64 DER)}: stores and enables it; 409 for a known alias. */
    public static void add(RoutingContext rc) {
        answer(rc, 201, projectId -> {
            JsonObject body = rc.body().asJsonObject();
            JsonArray list = list(projectId);
            if (listed(list, body.getString("alias")) != null) throw new IllegalArgumentException("The alias is taken");
            byte[] content = content(body);
            // Parsing comes before any write, so content that is not a certificate stores nothing.
            X509Certificate certificate = parse(content);
            // getFileName keeps only the last path element, so "../x/a.pem" is stored as a.pem in
            // the certificates folder; without fileName, the alias plus .crt is used.
            String fileName = Paths.get(body.getString("fileName", body.getString("alias") + ".crt")).getFileName().toString();
            AtomicFiles.write(folder(projectId).resolve(fileName), content);
            JsonObject entry = new JsonObject().put("alias", body.getString("alias")).put("fileName", fileName).put("enabled", true);
            list.add(entry);
            // The list is written after the file, so an entry only appears once its file exists.
            AtomicFiles.writeString(listPath(projectId), list.encodePrettily());
            return describe(entry, certificate);
        });
    }

    /** As add, without storing: tells what the certificate is. */
    public static void dryRun(RoutingContext rc) {
        answer(rc, 200, projectId -> {
            JsonObject body = rc.body().asJsonObject();
            // Nothing is read from or written to disk; the alias is only echoed back.
            return describe(new JsonObject().put("alias", body.getString("alias")), parse(content(body)));
        });
    }

    public static void delete(RoutingContext rc) {
        answer(rc, 200, projectId -> {
            JsonArray list = list(projectId);
            JsonObject certificate = listed(list, rc.pathParam("alias"));
            if (certificate == null) return 404;
            // A file that is already gone does not stop the entry from being removed.
            Files.deleteIfExists(folder(projectId).resolve(certificate.getString("fileName")));
            list.remove(certificate);
            AtomicFiles.writeString(listPath(projectId), list.encodePrettily());
            return new JsonObject().put("alias", rc.pathParam("alias"));
        });
    }

    /** Body {enabled} (true when absent). */
    public static void enable(RoutingContext rc) {
        answer(rc, 200, projectId -> {
            JsonArray list = list(projectId);
            JsonObject certificate = listed(list, rc.pathParam("alias"));
            if (certificate == null) return 404;
            JsonObject body = rc.body().asJsonObject();
            // A request without a JSON body enables the certificate.
            certificate.put("enabled", body == null || body.getBoolean("enabled", true));
            AtomicFiles.writeString(listPath(projectId), list.encodePrettily());
            return certificate;
        });
    }
}
