/*
 * Holds a path and a delete flag, both fixed by the constructor because there are no setters. A
 * TestContext keeps these in its downloadedFiles list.
 */
package josf.test;

/**
 * A file the browser downloaded during a test context; deleted on close when flagged.
 */
public class DownloadedFile {
    private String filePath;
    private boolean shouldDelete;

    public DownloadedFile(String filePath, boolean shouldDelete) {
        this.filePath = filePath;
        this.shouldDelete = shouldDelete;
    }

    public String getFilePath() {
        return filePath;
    }

    public boolean isShouldDelete() {
        return shouldDelete;
    }
}
