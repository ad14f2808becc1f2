/*
 * Formats each log call as one timestamped line with level and logger name, plus the stack trace
 * when there is an error. It masks every registered secret in the whole text, prints it to
 * standard error and appends it to a log file that changes daily. The secret set is static and
 * shared by all loggers, so setSecrets affects every logger at once.
 */
package josf.util;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Logging facade: every line goes to standard error and to {@code <josf.log.dir>/josf-<date>.log},
 * the folder LogsController reads. Known secret values are masked before anything is written.
 */
public class Logger {

    /**
     * A concurrent set, so threads that log can read it while setSecrets replaces its contents.
     */
    private static final Set<String> secrets = ConcurrentHashMap.newKeySet();
    /**
     * One monitor for all loggers, so appends from different threads never interleave within a
     * line in this process.
     */
    private static final Object fileLock = new Object();

    private final String name;

    private Logger(String name) {
        this.name = name;
    }

    public static Logger getLogger(Class<?> type) {
        return new Logger(type.getName());
    }

    public static Logger getLogger(String name) {
        return new Logger(name);
    }

    /** Replaces the secret values that are masked in everything logged. */
    public static void setSecrets(Set<String> values) {
        // Null and empty entries are dropped, and a null argument just clears the set.
        secrets.clear();
        if (values != null) values.stream().filter(v -> v != null && !v.isEmpty()).forEach(secrets::add);
    }

    /** The secret values known now; never null. */
    public static Set<String> getSecrets() {
        // Returns the live set itself, so it shows later calls to setSecrets.
        return secrets;
    }

    public void trace(Object message) { write("TRACE", message, null); }
    public void debug(Object message) { write("DEBUG", message, null); }
    public void info(Object message) { write("INFO", message, null); }
    public void warn(Object message) { write("WARN", message, null); }
    public void warn(Object message, Throwable error) { write("WARN", message, error); }
    public void error(Object message) { write("ERROR", message, null); }
    public void error(Object message, Throwable error) { write("ERROR", message, error); }
    public void fatal(Object message) { write("FATAL", message, null); }

    private void write(String level, Object message, Throwable error) {
        // A Throwable passed as the message becomes the error, so its stack trace is logged and
        // the message shows its toString.
        if (message instanceof Throwable t && error == null) {
            error = t;
            message = t.toString();
        }
        StringBuilder line = new StringBuilder()
                .append(LocalDateTime.now()).append(' ').append(level).append(' ')
                .append(name).append(" - ").append(message);
        if (error != null) {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            // printStackTrace already ends each frame with a line break, so no separator is added
            // after the trace.
            line.append(System.lineSeparator()).append(trace);
        } else {
            line.append(System.lineSeparator());
        }
        // Masking runs on the complete text, stack trace included, before either output sees it.
        String text = StringUtils.obfuscateSecret(line.toString(), secrets);
        System.err.print(text);
        // The path is worked out on every call, so lines logged after midnight go to the next
        // day's file, named after the ISO form of the local date.
        Path file = Path.of(System.getProperty("josf.log.dir", "logs"), "josf-" + LocalDate.now() + ".log");
        synchronized (fileLock) {
            try {
                Files.createDirectories(file.getParent());
                // CREATE with APPEND creates the file for the first line of a day and adds to its
                // end after that.
                Files.writeString(file, text, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            } catch (IOException ignored) {
                // Standard error still has the line.
            }
        }
    }
}
