/*
 * Checks that a value registered with Logger.setSecrets shows up as ***** in the .log files, by
 * logging one line containing it and then searching the joined text of every .log file in the log
 * folder.
 */
package josf.util;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static org.junit.Assert.*;

public class LoggerTest {

    @Test
    public void secretsAreMaskedInTheLogFile() throws Exception {
        // The secret set is static state shared with other tests, so the finally block always
        // clears it again even if logging throws.
        Logger.setSecrets(Set.of("hunter2-secret"));
        try {
            Logger.getLogger(LoggerTest.class).info("password is hunter2-secret for the run of LoggerTest");
        } finally {
            Logger.setSecrets(Set.of());
        }
        // The folder comes from the josf.log.dir system property and falls back to logs under the
        // working directory; files from earlier runs are joined in too, so the search is for the
        // whole masked sentence.
        Path dir = Path.of(System.getProperty("josf.log.dir", "logs"));
        String logs;
        try (Stream<Path> files = Files.list(dir)) {
            logs = files.filter(p -> p.toString().endsWith(".log")).map(p -> {
                try {
                    return Files.readString(p);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).collect(Collectors.joining());
        }
        assertTrue(logs.contains("password is ***** for the run of LoggerTest"));
        assertFalse(logs.contains("hunter2-secret"));
    }
}
