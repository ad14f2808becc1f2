/*
 * Guards a PKCS12 keystore per project with a password held in memory after unlock or create. Each
 * access opens the file again with that password, and each change writes the whole store back with
 * AtomicFiles. Secrets are entries named secret/<environment>/<alias> and integration keys are
 * named integration/<alias>. secrets.json only records which environments hold a value, and setKey
 * and deleteKey keep it in step with the store. Entry calls need the project unlocked first;
 * otherwise open throws and answer reports 423. Route handlers return a JSON answer or an Integer
 * status through answer.
 */
package nl.sellavik.receivePorts.security;

import io.vertx.core.json.JsonArray;
import io.vertx.core.json.JsonObject;
import io.vertx.ext.web.RoutingContext;

import java.io.IOException;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.spec.SecretKeySpec;

import josf.util.AtomicFiles;

import nl.sellavik.models.ErrorResponse;

import webApp.Starter;

/**
 * The project's secret storage: a password-protected PKCS12 keystore at security/__STORAGE.jks,
 * unlocked per project for the life of the process. It holds the secrets, a value per environment
 * (listed by alias in environments/secrets.json as [{alias, environments: [ids]}]; "" is no
 * environment), and integration keys (AI and MCP tokens) by alias.
 */
public class SecretStorageRoutes {

    /**
     * Maps project id to password; filled by unlockProject, createStorage and
     * updateKeystorePassword, emptied only by revokeEncryption, and never written to disk, so a
     * restart locks every project again.
     */
    private static final Map<String, char[]> passwords = new ConcurrentHashMap<>();

    // --- storage ------------------------------------------------------------------------------------------------

    private static Path location(String projectId) {
        return Paths.get(Starter.getWorkspace().getProject(projectId).getLocation());
    }

    private static Path storePath(String projectId) {
        return location(projectId).resolve("security").resolve("__STORAGE.jks");
    }

    private static Path listPath(String projectId) {
        return location(projectId).resolve("environments").resolve("secrets.json");
    }

    private static String secretEntry(String alias, String environmentId) {
        // Example: alias db in environment test is secret/test/db, and without an environment it
        // is secret//db; null and "" give the same name.
        return "secret/" + (environmentId == null ? "" : environmentId) + "/" + alias;
    }

    private static String integrationEntry(String alias) {
        return "integration/" + alias;
    }

    private static KeyStore load(String projectId, char[] password) throws IOException, GeneralSecurityException {
        // The keystore type is detected from the file; a wrong password surfaces as IOException,
        // which unlockProject and updateKeystorePassword turn into 401.
        return KeyStore.getInstance(storePath(projectId).toFile(), password);
    }

    /** The open keystore; IllegalArgumentException when the project's secrets are locked. */
    private static KeyStore open(String projectId) throws IOException, GeneralSecurityException {
        char[] password = passwords.get(projectId);
        // The message contains "unlock", which answer maps to 423; a store file deleted after
        // unlocking also counts as locked.
        if (password == null || !Files.exists(storePath(projectId))) {
            throw new IllegalArgumentException("The secrets of this project are locked: unlock them first.");
        }
        return load(projectId, password);
    }

    private static void save(String projectId, KeyStore store, char[] password) throws IOException, GeneralSecurityException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The store is serialized into memory first, so the finished bytes are handed to
        // AtomicFiles in one call.
        store.store(out, password);
        AtomicFiles.write(storePath(projectId), out.toByteArray());
    }

    private static void put(String projectId, String entry, byte[] value) throws IOException, GeneralSecurityException {
        char[] password = passwords.get(projectId);
        KeyStore store = open(projectId);
        // The value's raw bytes become the key material of a SecretKeySpec labelled AES, protected
        // by the store password; an empty value makes SecretKeySpec throw
        // IllegalArgumentException, which answer reports as 422.
        store.setEntry(entry, new KeyStore.SecretKeyEntry(new SecretKeySpec(value, "AES")),
                new KeyStore.PasswordProtection(password));
        save(projectId, store, password);
    }

    private static String get(String projectId, String entry) throws IOException, GeneralSecurityException {
        KeyStore store = open(projectId);
        // A missing entry gives null rather than an exception.
        if (!store.containsAlias(entry)) return null;
        KeyStore.Entry value = store.getEntry(entry, new KeyStore.PasswordProtection(passwords.get(projectId)));
        // Decoded as UTF-8, matching how setKey and putIntegrationKey encode values.
        return new String(((KeyStore.SecretKeyEntry) value).getSecretKey().getEncoded(), StandardCharsets.UTF_8);
    }

    private static void remove(String projectId, String entry) throws IOException, GeneralSecurityException {
        KeyStore store = open(projectId);
        // The store is saved only when an entry was actually removed.
        if (store.containsAlias(entry)) {
            store.deleteEntry(entry);
            save(projectId, store, passwords.get(projectId));
        }
    }

    // --- used by the rest of the program ----------------------------------------------------------------------

    public static boolean isUnlocked(String projectId) {
        // Checks only that a password is remembered and that the file exists; the password itself
        // is not tested here.
        return projectId != null && passwords.containsKey(projectId) && Files.exists(storePath(projectId));
    }

    /** The aliases of the project's secrets. */
    public static Set<String> getCurrentKeys(String projectId) throws IOException {
        Set<String> aliases = new LinkedHashSet<>();
        // Reads secrets.json, not the keystore, so this works while locked; a missing list gives
        // an empty set, list order is kept and duplicate aliases collapse.
        for (Object item : CertificateRoutes.list(listPath(projectId))) {
            aliases.add(((JsonObject) item).getString("alias"));
        }
        return aliases;
    }

    /** The secret's value in the environment (else without environment); null when unset or locked. */
    public static String getSecret(String alias, String environmentId, String projectId) {
        try {
            String value = get(projectId, secretEntry(alias, environmentId));
            // Example: with a value set only under environment "" (secret//db), getSecret("db",
            // "test", p) misses secret/test/db and returns the value of secret//db; with a null
            // environment there is no second lookup.
            return value != null || environmentId == null ? value : get(projectId, secretEntry(alias, null));
        } catch (IOException | GeneralSecurityException | IllegalArgumentException e) {
            // A locked project reaches here through open's IllegalArgumentException, so callers
            // see null for locked and unset alike.
            return null;
        }
    }

    /** The integration key; IllegalArgumentException when locked ("unlock") or not set. */
    public static String getIntegrationKey(String alias, String projectId) {
        try {
            String value = get(projectId, integrationEntry(alias));
            // This message lacks "unlock", so answer reports a missing key as 422, while a locked
            // store gives 423.
            if (value == null) throw new IllegalArgumentException("No key `" + alias + "` in the secret storage.");
            return value;
        } catch (IOException | GeneralSecurityException e) {
            // Checked keystore errors become IllegalArgumentException with the same message, so
            // answer classifies them by that message.
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static void updateIntegrationKey(String alias, byte[] value, String projectId) {
        try {
            put(projectId, integrationEntry(alias), value);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    public static void deleteIntegrationKey(String alias, String projectId) {
        try {
            remove(projectId, integrationEntry(alias));
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }

    // --- routes -------------------------------------------------------------------------------------------------

    interface Handler {
        /**
         * The handler returns a JsonObject, a JsonArray or an Integer status.
         */
        Object handle(String projectId) throws Exception;
    }

    /** Runs a handler: status with its answer, or the status it returns; 423 when locked, 422 on other errors. */
    static void answer(RoutingContext rc, String projectId, int status, Handler handler) {
        int code = status;
        Object body;
        try {
            body = handler.handle(projectId);
        } catch (IllegalArgumentException locked) {
            // Only messages containing "unlock" give 423; that is how a locked store reported by
            // open is told apart from other errors.
            code = locked.getMessage() != null && locked.getMessage().contains("unlock") ? 423 : 422;
            body = new ErrorResponse("1", locked.getMessage()).getErrorResponse();
        } catch (Exception e) {
            code = 422;
            body = new ErrorResponse("1", e.getMessage()).getErrorResponse();
        }
        // A returned Integer replaces the status and sends an empty object; handlers return 404,
        // 401 or 409 this way.
        if (body instanceof Integer failure) {
            code = failure;
            body = new JsonObject();
        }
        // Every answer other than a JsonArray is encoded as a JsonObject.
        rc.response().setStatusCode(code).putHeader("content-type", "application/json; charset=utf-8")
                .end(body instanceof JsonArray array ? array.encodePrettily() : ((JsonObject) body).encodePrettily());
    }

    private static String header(RoutingContext rc) {
        return rc.request().getHeader("project-id");
    }

    private static String password(RoutingContext rc, String key) {
        // A body without that field gives null, and the toCharArray call that follows fails, which
        // answer reports as 422.
        return rc.body().asJsonObject().getString(key);
    }

    /** Body {password}: 200 {unlocked: true}; 401 on a wrong password; 404 without storage. */
    public static void unlockProject(RoutingContext rc) {
        // The project comes from the path here, not from the project-id header the other routes
        // use.
        answer(rc, rc.pathParam("projectId"), 200, projectId -> {
            // Checked before the password is read, so a project without storage gets 404 even
            // without a body.
            if (!Files.exists(storePath(projectId))) return 404;
            char[] password = password(rc, "password").toCharArray();
            try {
                // The loaded store is discarded; loading only proves the password.
                load(projectId, password);
            } catch (IOException wrongPassword) {
                return 401;
            }
            // Remembered only after a successful load, so a wrong password leaves any earlier
            // unlock in place.
            passwords.put(projectId, password);
            return new JsonObject().put("unlocked", true);
        });
    }

    public static void isProjectUnlocked(RoutingContext rc) {
        answer(rc, rc.pathParam("projectId"), 200, projectId -> new JsonObject()
                .put("protected", Files.exists(storePath(projectId)))
                .put("unlocked", isUnlocked(projectId)));
    }

    /** Body {password}: creates the storage and unlocks it; 409 when there is one. */
    public static void createStorage(RoutingContext rc) {
        answer(rc, header(rc), 201, projectId -> {
            // Returning 409 keeps an existing store, and the entries in it, from being replaced.
            if (Files.exists(storePath(projectId))) return 409;
            char[] password = password(rc, "password").toCharArray();
            KeyStore store = KeyStore.getInstance("PKCS12");
            // load(null, null) starts an empty keystore.
            store.load(null, null);
            save(projectId, store, password);
            passwords.put(projectId, password);
            return new JsonObject().put("unlocked", true);
        });
    }

    /** Body {password, newPassword}: stores every entry again under the new password. */
    public static void updateKeystorePassword(RoutingContext rc) {
        answer(rc, header(rc), 200, projectId -> {
            char[] password = password(rc, "password").toCharArray();
            char[] newPassword = password(rc, "newPassword").toCharArray();
            KeyStore old;
            try {
                // The old password is checked by loading the file, so this works without a prior
                // unlock.
                old = load(projectId, password);
            } catch (IOException wrongPassword) {
                return 401;
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(null, null);
            // Each entry is read with the old password and protected with the new one; the new
            // store is then saved under the new password and replaces the file.
            for (String entry : java.util.Collections.list(old.aliases())) {
                store.setEntry(entry, old.getEntry(entry, new KeyStore.PasswordProtection(password)),
                        new KeyStore.PasswordProtection(newPassword));
            }
            save(projectId, store, newPassword);
            // Later opens use the new password; without this, they would fail against the
            // rewritten file.
            passwords.put(projectId, newPassword);
            return new JsonObject().put("unlocked", true);
        });
    }

    public static void getKeys(RoutingContext rc) {
        // Only the list is returned, with no values, and no unlock is needed.
        answer(rc, header(rc), 200, projectId -> CertificateRoutes.list(listPath(projectId)));
    }

    public static void existsInEnvironment(RoutingContext rc) {
        answer(rc, header(rc), 200, projectId -> {
            JsonObject secret = CertificateRoutes.listed(CertificateRoutes.list(listPath(projectId)), rc.pathParam("alias"));
            // environments holds the ids that have a value, with "" for no environment.
            return new JsonObject().put("exists", secret != null
                    && secret.getJsonArray("environments").contains(rc.pathParam("environmentId")));
        });
    }

    /** Body {environmentId, value}: sets the secret's value in the environment. */
    public static void setKey(RoutingContext rc) {
        answer(rc, header(rc), 200, projectId -> {
            String alias = rc.pathParam("alias");
            JsonObject body = rc.body().asJsonObject();
            // Without environmentId, the value goes to the no-environment entry that getSecret
            // falls back to.
            String environmentId = body.getString("environmentId", "");
            // The keystore is written before the list, so a locked store (423) leaves secrets.json
            // untouched.
            put(projectId, secretEntry(alias, environmentId), body.getString("value").getBytes(StandardCharsets.UTF_8));
            JsonArray list = CertificateRoutes.list(listPath(projectId));
            JsonObject secret = CertificateRoutes.listed(list, alias);
            // A new alias is listed with no environments; the next line adds this one exactly
            // once.
            if (secret == null) list.add(secret = new JsonObject().put("alias", alias).put("environments", new JsonArray()));
            if (!secret.getJsonArray("environments").contains(environmentId)) secret.getJsonArray("environments").add(environmentId);
            AtomicFiles.writeString(listPath(projectId), list.encodePrettily());
            return secret;
        });
    }

    /** Deletes the secret's value in ?environmentId, or the whole secret without it. */
    public static void deleteKey(RoutingContext rc) {
        answer(rc, header(rc), 200, projectId -> {
            String alias = rc.pathParam("alias");
            // A query parameter; when it is absent, every environment of the secret is removed.
            String environmentId = rc.request().getParam("environmentId");
            JsonArray list = CertificateRoutes.list(listPath(projectId));
            JsonObject secret = CertificateRoutes.listed(list, alias);
            if (secret == null) return 404;
            // Iterates over a copy because entries are removed from the array inside the loop.
            for (Object environment : secret.getJsonArray("environments").copy()) {
                if (environmentId == null || environmentId.equals(environment)) {
                    remove(projectId, secretEntry(alias, (String) environment));
                    secret.getJsonArray("environments").remove(environment);
                }
            }
            // Example: environments ["", "test"] with environmentId=test leaves [""], so the alias
            // stays listed; only an empty list drops it.
            if (secret.getJsonArray("environments").isEmpty()) list.remove(secret);
            AtomicFiles.writeString(listPath(projectId), list.encodePrettily());
            return new JsonObject().put("alias", alias);
        });
    }

    /** Removes the storage and the list of secrets: every secret and key is gone. */
    public static void revokeEncryption(RoutingContext rc) {
        answer(rc, rc.pathParam("projectId"), 200, projectId -> {
            // No password is needed: deleting the file removes every secret and integration key
            // with it.
            Files.deleteIfExists(storePath(projectId));
            Files.deleteIfExists(listPath(projectId));
            // Forgets the password, so isUnlocked turns false.
            passwords.remove(projectId);
            return new JsonObject().put("protected", false);
        });
    }

    /** Body {value}. */
    public static void setIntegrationKey(RoutingContext rc) {
        // Creating and updating differ only in the success status, 201 or 200.
        putIntegrationKey(rc, 201);
    }

    public static void updateIntegrationKey(RoutingContext rc) {
        putIntegrationKey(rc, 200);
    }

    private static void putIntegrationKey(RoutingContext rc, int status) {
        answer(rc, header(rc), status, projectId -> {
            // Stored as UTF-8 bytes; a locked store gives 423, and a missing value gives 422.
            updateIntegrationKey(rc.pathParam("alias"), rc.body().asJsonObject().getString("value").getBytes(StandardCharsets.UTF_8), projectId);
            return new JsonObject().put("alias", rc.pathParam("alias"));
        });
    }

    /** {state}: none (no storage), locked, unset or set. */
    public static void integrationKeyState(RoutingContext rc) {
        // Checked in order: no file gives none, no remembered password gives locked, and then the
        // entry's presence decides unset or set.
        answer(rc, header(rc), 200, projectId -> new JsonObject().put("state",
                !Files.exists(storePath(projectId)) ? "none"
                        : !isUnlocked(projectId) ? "locked"
                        : get(projectId, integrationEntry(rc.pathParam("alias"))) == null ? "unset" : "set"));
    }

    public static void isSecretAvailable(RoutingContext rc) {
        // isUnlocked is checked first, so a locked project answers false without opening the
        // store.
        answer(rc, header(rc), 200, projectId -> new JsonObject().put("available",
                isUnlocked(projectId) && get(projectId, integrationEntry(rc.pathParam("alias"))) != null));
    }

    public static void deleteIntegrationKey(RoutingContext rc) {
        answer(rc, header(rc), 200, projectId -> {
            // Removing a key that is not there is no error, since remove only acts on a present
            // entry.
            deleteIntegrationKey(rc.pathParam("alias"), projectId);
            return new JsonObject().put("alias", rc.pathParam("alias"));
        });
    }
}
