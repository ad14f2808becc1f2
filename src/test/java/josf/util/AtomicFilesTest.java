package josf.util;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import static org.junit.Assert.*;

public class AtomicFilesTest {

    @Test
    public void lockIsReentrantForItsThreadAndHoldsOthersOff() throws Exception {
        Path file = Files.createTempDirectory("atomic").resolve("workspace.json");
        CompletableFuture<Void> other;
        try (AtomicFiles.Held outer = AtomicFiles.lock(file)) {
            try (AtomicFiles.Held inner = AtomicFiles.lock(file)) {
                AtomicFiles.writeString(file, "inner");
            }
            other = CompletableFuture.runAsync(() -> {
                try (AtomicFiles.Held held = AtomicFiles.lock(file)) {
                    AtomicFiles.writeString(file, "other");
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            try {
                other.get(300, TimeUnit.MILLISECONDS);
                fail("another thread got the lock while it was held");
            } catch (TimeoutException expected) {
                assertEquals("inner", Files.readString(file));
            }
        }
        other.get(10, TimeUnit.SECONDS);
        assertEquals("other", Files.readString(file));
    }
}
