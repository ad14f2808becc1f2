package josf.logs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import josf.util.Logger;

import lombok.Getter;

import org.apache.commons.io.FilenameUtils;

@Getter
public class LogsController {

    public static final String LOG_DIR_PROPERTY = "josf.log.dir";

    private Logger logger = Logger.getLogger("LogsController");

    /** The log directory, from the josf.log.dir system property, or "logs". */
    private static Path logDir() {
        return Paths.get(System.getProperty(LOG_DIR_PROPERTY, "logs"));
    }

    public String getRawLogs(String file) throws IOException {
        Path logFile = getFilePath(file);
        // A log file that does not exist reads as an empty string.
        if (!Files.exists(logFile)) {
            return "";
        }
        try {
            return String.join(System.lineSeparator(), Files.readAllLines(logFile, Charset.defaultCharset()));
        } catch (Exception e) {
            // When the bytes do not decode in the default charset, the file is read again as
            // windows-1252.
            return String.join(System.lineSeparator(), Files.readAllLines(logFile, Charset.forName("windows-1252")));
        }
    }

    /** The names of the .log files directly inside the log directory. */
    public List<String> getHistory() {
        // Depth 1 also yields the directory itself, which the isFile check drops. A missing
        // directory is logged and gives an empty list.
        try (Stream<Path> historyStream = Files.walk(logDir(), 1)) {
            return historyStream
                    .filter(file -> file.toFile().isFile() && FilenameUtils.getExtension(file.toString()).equals("log"))
                    .map(file -> file.toFile().getName())
                    .collect(Collectors.toList());
        } catch (IOException e) {
            logger.error("Unable to collect history", e);
        }
        return Collections.emptyList();
    }

    /**
     * Resolves a log file name against the log directory. Only a .log file directly inside that
     * directory is accepted, so a relative name can never reach above it.
     */
    public Path getFilePath(String logFile) {
        if (logFile == null) {
            throw new IllegalArgumentException("No log file name");
        }
        Path dir = logDir().toAbsolutePath().normalize();
        Path file = dir.resolve(logFile).normalize();
        // Example: "../x.log" or "sub/x.log" has a parent other than the log directory and is
        // rejected, as is "x.txt".
        if (!dir.equals(file.getParent()) || !"log".equals(FilenameUtils.getExtension(file.getFileName().toString()))) {
            throw new IllegalArgumentException("Not a log file: " + logFile);
        }
        return file;
    }
}
