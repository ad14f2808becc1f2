/*
 * Wraps one keystore file and its password. Each call loads the store afresh: an existing file is
 * opened with the password, and otherwise an empty PKCS12 store is created in memory only.
 * addCertificate parses the certificate file, adds it under the alias and writes the whole store
 * back, creating parent folders first. certificateExists only reads.
 */
package josf.security.certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

/**
 * The keystore a test context uses for TLS (the storePath and storePassword of the preferences):
 * adds X.509 certificates (PEM or DER) to it as trusted entries. A missing keystore is created.
 */
public class CertificateController {
    private final Path storePath;
    private final char[] storePassword;

    public CertificateController(String storePath, String storePassword) {
        this.storePath = Paths.get(storePath);
        // A null password becomes an empty char array, so load and store always receive a non-null
        // password.
        this.storePassword = storePassword == null ? new char[0] : storePassword.toCharArray();
    }

    private KeyStore load() throws IOException, GeneralSecurityException {
        // KeyStore.getInstance(File, char[]) detects the file's store type itself, so both JKS and
        // PKCS12 files load; a wrong password throws here.
        if (Files.exists(storePath)) return KeyStore.getInstance(storePath.toFile(), storePassword);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        return store;
    }

    public boolean certificateExists(String alias) throws IOException, GeneralSecurityException {
        // Checking the file first answers false without building an empty store.
        return Files.exists(storePath) && load().containsAlias(alias);
    }

    public void addCertificate(String certificatePath, String alias) throws IOException, GeneralSecurityException {
        KeyStore store = load();
        // An existing trusted certificate under the same alias is overwritten. The store is only
        // written after parsing succeeds, so an unreadable certificate leaves the file untouched.
        store.setCertificateEntry(alias, read(Paths.get(certificatePath)));
        // A bare file name has no parent, so no folders are created for it.
        if (storePath.getParent() != null) Files.createDirectories(storePath.getParent());
        try (OutputStream out = Files.newOutputStream(storePath)) {
            // Rewrites the whole file with the current password, including entries that were
            // loaded unchanged.
            store.store(out, storePassword);
        }
    }

    public static Certificate read(Path certificate) throws IOException, GeneralSecurityException {
        try (InputStream in = Files.newInputStream(certificate)) {
            return CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }
}
