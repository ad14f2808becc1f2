/*
 * Writes files so that readers see either the old content or the complete new content, and hands
 * out one lock per file path for callers that must serialise their own read-modify-write steps.
 * The write methods take no lock themselves, so a caller updating a shared file holds lock around
 * both its read and its write.
 */
package josf.util;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

/** Per-file locks (re-entrant for the holding thread) and writes that replace a file whole or not at all. */
public class AtomicFiles {

    /**
     * Keyed by absolute, normalised path, so two spellings of the same file share one lock;
     * entries are never removed.
     */
    private static final ConcurrentHashMap<Path, ReentrantLock> locks = new ConcurrentHashMap<>();

    private AtomicFiles() {}

    /** A lock that is released when closed. */
    public interface Held extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Blocks until the lock is free; the same thread may lock again, and must close the returned
     * handle once for every call.
     */
    public static Held lock(Path file) {
        ReentrantLock lock = locks.computeIfAbsent(file.toAbsolutePath().normalize(), p -> new ReentrantLock());
        lock.lock();
        // The handle unlocks the ReentrantLock, so it must be closed on the thread that locked, or
        // unlock throws IllegalMonitorStateException.
        return lock::unlock;
    }

    public static void write(Path file, byte[] content) throws IOException {
        Path target = file.toAbsolutePath();
        Files.createDirectories(target.getParent());
        // The temporary file sits in the target's own folder, so the move is a rename within one
        // file system and can be atomic.
        Path temp = Files.createTempFile(target.getParent(), target.getFileName() + ".", ".tmp");
        try {
            Files.write(temp, content);
            try {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // Falls back to a plain replacing move where the file system cannot move
                // atomically; that move is not guaranteed to be whole-or-nothing.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failed write or move it removes the leftover.
            Files.deleteIfExists(temp);
        }
    }

    public static void writeString(Path file, String content) throws IOException {
        write(file, content.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }

    public static void writeJson(Path file, Object value) throws IOException {
        write(file, ObjectMapper.getMapper().writerWithDefaultPrettyPrinter().writeValueAsBytes(value));
    }
}
