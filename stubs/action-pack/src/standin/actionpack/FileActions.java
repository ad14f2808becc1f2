/*
 * Stand-in for a separately built action pack (a plug-in jar of actions loaded by
 * josf.packs.ActionPack from the packs folder). It holds only the download actions the program
 * names (files-setup-download-path, files-wait-for-download-complete, files-verify-file-exists,
 * files-verify-file-size). The download folder is set in Chromium through the DevTools protocol
 * and kept in the variable ${downloadPath}.
 */
package standin.actionpack;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.openqa.selenium.chromium.ChromiumDriver;

import josf.action.JosfAction;
import josf.action.JosfActionOption;
import josf.action.Status;
import josf.action.web.WebAction;
import josf.test.DownloadedFile;

public class FileActions {

    static final String DOWNLOAD_PATH = "downloadPath";

    static Path downloadFolder(WebAction action) {
        Object folder = action.getContext().getBuffers().get(DOWNLOAD_PATH);
        if (folder == null || folder.toString().isBlank()) {
            throw new IllegalStateException("No download folder: run files-setup-download-path first");
        }
        return Paths.get(folder.toString());
    }

    /** The file named in the object field (or the test data), relative to the download folder. */
    static Path file(WebAction action) {
        String name = WebActions.objectValue(action).isBlank() ? WebActions.data(action) : WebActions.objectValue(action);
        Path path = Paths.get(name.strip());
        return path.isAbsolute() ? path : downloadFolder(action).resolve(path);
    }

    @JosfAction(actionId = "files-setup-download-path", name = "Set up download folder", category = "Files", actionPack = WebActions.PACK,
            description = "Makes the browser save downloads in the folder of the test data (a new temporary folder when empty); "
                    + "the folder is kept in ${downloadPath}.")
    public static class SetupDownloadPath extends WebAction {
        @Override
        public void execute() throws IOException {
            String given = WebActions.data(this).strip();
            Path folder = given.isEmpty() ? Files.createTempDirectory("downloads") : Files.createDirectories(Paths.get(given));
            if (!(getWebAUT().getWebDriver() instanceof ChromiumDriver chromium)) {
                setResult(Status.ERROR, "Setting the download folder needs a Chromium browser");
                return;
            }
            chromium.executeCdpCommand("Browser.setDownloadBehavior",
                    Map.of("behavior", "allow", "downloadPath", folder.toAbsolutePath().toString(), "eventsEnabled", true));
            getContext().addBuffer(DOWNLOAD_PATH, folder.toAbsolutePath().toString());
            setResult(Status.PASS, "Downloads go to " + folder.toAbsolutePath());
        }
    }

    @JosfAction(actionId = "files-wait-for-download-complete", name = "Wait for download", category = "Files", actionPack = WebActions.PACK,
            description = "Waits until the download folder holds a finished download (no partial files left) and adds the files to the context.",
            options = {@JosfActionOption(name = "timeoutSeconds", type = Integer.class, description = "Longest wait in seconds (30 when not given)")})
    public static class WaitForDownloadComplete extends WebAction {
        @Override
        public void execute() throws IOException, InterruptedException {
            Path folder = downloadFolder(this);
            Object timeout = getOption("timeoutSeconds");
            long deadline = System.currentTimeMillis() + 1000L * (timeout == null ? 30 : Integer.parseInt(timeout.toString()));
            while (true) {
                List<Path> files;
                try (Stream<Path> entries = Files.list(folder)) {
                    files = entries.filter(Files::isRegularFile).toList();
                }
                boolean partial = files.stream().anyMatch(f -> f.toString().endsWith(".crdownload") || f.toString().endsWith(".tmp"));
                if (!files.isEmpty() && !partial) {
                    for (Path f : files) {
                        String path = f.toAbsolutePath().toString();
                        if (getContext().getDownloadedFiles().stream().noneMatch(d -> path.equals(d.getFilePath()))) {
                            getContext().getDownloadedFiles().add(new DownloadedFile(path, false));
                        }
                    }
                    setResult(Status.PASS, "Downloaded: " + String.join(", ", files.stream().map(f -> f.getFileName().toString()).toList()));
                    return;
                }
                if (System.currentTimeMillis() > deadline) {
                    setResult(Status.FAIL, "No finished download in " + folder);
                    return;
                }
                Thread.sleep(200);
            }
        }
    }

    @JosfAction(actionId = "files-verify-file-exists", name = "Verify file exists", category = "Files", actionPack = WebActions.PACK,
            description = "The file named in the object field (relative to the download folder) exists.")
    public static class VerifyFileExists extends WebAction {
        @Override
        public void execute() {
            Path file = file(this);
            boolean exists = Files.isRegularFile(file);
            setResult(exists ? Status.PASS : Status.FAIL, (exists ? "Found " : "Not found: ") + file);
        }
    }

    @JosfAction(actionId = "files-verify-file-size", name = "Verify file size", category = "Files", actionPack = WebActions.PACK,
            description = "The file named in the object field (relative to the download folder) has the size in bytes of the test data.")
    public static class VerifyFileSize extends WebAction {
        @Override
        public void execute() throws IOException {
            Path file = file(this);
            long expected = Long.parseLong(WebActions.data(this).strip());
            long size = Files.size(file);
            setResult(size == expected ? Status.PASS : Status.FAIL, String.format("%s is %d bytes, expected %d", file.getFileName(), size, expected));
        }
    }
}
