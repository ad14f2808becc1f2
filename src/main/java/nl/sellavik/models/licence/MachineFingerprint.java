package nl.sellavik.models.licence;

import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

import josf.util.Logger;

import oshi.SystemInfo;

/**
 * A stable, anonymous fingerprint of this machine, sent to the licence service.
 *
 * <p>The fingerprint never leaves the machine in the clear: it is a one-way
 * SHA-256 over the operating system's own machine identifier, salted with the
 * product name so it cannot double as a generic OS identifier.
 * <ul>
 *   <li>Windows — the hardware UUID combined with the OS {@code MachineGuid}</li>
 *   <li>macOS — the hardware UUID (read via OSHI's {@code SystemInfo})</li>
 *   <li>Linux — {@code /etc/machine-id}, falling back to the DBus machine ID</li>
 * </ul>
 *
 * <p>There is no fallback identity: when none of these can be read,
 * {@link #get()} throws an {@link IOException}.
 */
public final class MachineFingerprint {

    private static final Logger logger = Logger.getLogger("MachineFingerprint");

    /** Domain separation: the salted hash is not a bare OS identifier. */
    private static final String SALT = "josf:";

    /** An identifier that reads as this is treated as unreadable. */
    private static final String UNKNOWN = "unknown";

    /**
     * Tried in order; the second path is read only when the first is unreadable or blank.
     */
    private static final List<Path> LINUX_MACHINE_ID =
            List.of(Path.of("/etc/machine-id"), Path.of("/var/lib/dbus/machine-id"));

    /**
     * Volatile so threads reading it outside the lock see either null or the complete value.
     */
    private static volatile String cached;

    private MachineFingerprint() {
    }

    /**
     * The salted SHA-256 fingerprint of this machine. Only the first successful
     * call reads the operating system; the result is cached for the lifetime of
     * the process.
     *
     * @throws IOException if the machine identity cannot be determined
     */
    public static String get() throws IOException {
        String fingerprint = cached;
        if (fingerprint == null) {
            synchronized (MachineFingerprint.class) {
                // Re-read under the lock, so concurrent first calls read the operating system only
                // once.
                fingerprint = cached;
                if (fingerprint == null) {
                    try {
                        fingerprint = sha256(SALT + machineIdentity());
                    } catch (IOException e) {
                        logger.error("Unable to determine the machine fingerprint for the licence service.", e);
                        // A failure is not cached; the next call tries again.
                        throw e;
                    }
                    cached = fingerprint;
                }
            }
        }
        return fingerprint;
    }

    private static String machineIdentity() throws IOException {
        // An unrecognised or missing os.name ends in an IOException, never a fallback identity.
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("mac")) {
            return hardwareUuid();
        }
        if (os.contains("win")) {
            // Both parts must be readable; the identity takes the form "<uuid>|<guid>", each part
            // normalised.
            return hardwareUuid() + "|" + windowsMachineGuid();
        }
        if (os.contains("linux")) {
            return linuxMachineId();
        }
        throw new IOException("Unsupported operating system for fingerprinting: " + os);
    }

    /** The hardware UUID via OSHI. */
    private static String hardwareUuid() throws IOException {
        // Default JNA's temp dir to the OS temp dir when none is set.
        if (System.getProperty("jna.tmpdir") == null) {
            // Set only when absent, so an explicit setting is kept.
            System.setProperty("jna.tmpdir", System.getProperty("java.io.tmpdir"));
        }
        return requireKnown(new SystemInfo().getHardware().getComputerSystem().getHardwareUUID(), "hardware UUID");
    }

    /** The per-installation {@code MachineGuid}; Windows-only registry value. */
    private static String windowsMachineGuid() throws IOException {
        try {
            return requireKnown(Advapi32Util.registryGetStringValue(
                    WinReg.HKEY_LOCAL_MACHINE,
                    "SOFTWARE\\Microsoft\\Cryptography",
                    "MachineGuid",
                    256), "MachineGuid");
        } catch (RuntimeException e) {
            // Registry failures arrive as runtime exceptions; wrapping them gives callers the
            // single IOException that get() declares.
            throw new IOException("Unable to read MachineGuid from the registry", e);
        }
    }

    private static String linuxMachineId() throws IOException {
        for (Path path : LINUX_MACHINE_ID) {
            if (Files.isReadable(path)) {
                // Normalised so a trailing newline or a change of case does not alter the hash.
                final String machineId = normalise(Files.readString(path));
                if (!machineId.isEmpty()) {
                    return machineId;
                }
            }
        }
        throw new IOException("No machine-id found in " + LINUX_MACHINE_ID);
    }

    /**
     * Returns the normalised identifier, or throws when it is missing, empty or
     * {@code unknown}.
     */
    static String requireKnown(String value, String what) throws IOException {
        // Null is treated as empty and rejected.
        final String normalised = value == null ? "" : normalise(value);
        if (normalised.isEmpty() || normalised.equals(UNKNOWN)) {
            throw new IOException("Unable to read the " + what + " of this machine");
        }
        return normalised;
    }

    private static String normalise(String value) {
        return value.trim().toLowerCase(Locale.ROOT);
    }

    private static String sha256(String raw) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Always 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest.digest(raw.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // A missing SHA-256 implementation is unrecoverable.
            throw new RuntimeException("SHA-256 not available", e);
        }
    }
}
