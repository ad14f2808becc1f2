package josf.peripheral;

import io.vertx.core.json.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import josf.util.Logger;

import org.openqa.selenium.OutputType;
import org.openqa.selenium.TakesScreenshot;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.devtools.DevTools;
import org.openqa.selenium.devtools.HasDevTools;
import org.openqa.selenium.devtools.v152.page.Page;
import org.openqa.selenium.remote.Augmenter;

/**
 * The execution video of one testcase.
 *
 * The frames become little images in the testcase folder ({@code frames/}) and one index line each in
 * {@code index.jsonl} ({@code seq, ts, file, stepId, kind}). Identical frames are one single file,
 * because the index allows many references to one file.
 *
 * The frame source depends on what the browser gives: a browser with devtools serves the page stream
 * ({@code Page.startScreencast}); a browser without that capability records a screenshot after each
 * step instead — one frame per step. {@link Mode} tells which of the two is happening.
 *
 * Failures of the recording are logged and do not stop the run.
 */
final class PeripheralRecorder {

    private static final Logger LOG = Logger.getLogger(PeripheralRecorder.class);

    /** How many frames per second reach the live viewer. The store has its own limit. */
    private static final int LIVE_FRAMES_PER_SECOND = 5;

    /**
     * One daemon thread serves the delayed flushes of every recorder, one at a time, and does not
     * keep the JVM alive.
     */
    private static final ScheduledExecutorService FLUSHER = Executors.newSingleThreadScheduledExecutor(r -> {
        final Thread thread = new Thread(r, "peripheral-recorder");
        thread.setDaemon(true);
        return thread;
    });

    private final Path dir;
    private final RecordingQuality quality;
    private final Consumer<JsonObject> live;
    private final int testCase;

    /** How frames are taken; told to whoever reviews the run. */
    enum Mode {
        /** Nothing recorded (not started, or the recording folder could not be created). */
        NONE,
        /** The browser streams the page. */
        SCREENCAST,
        /** The browser has no screencast: a screenshot per step. */
        SCREENSHOTS
    }

    /**
     * These are volatile because afterStep, the listener and sendLive read them without the lock.
     */
    private volatile Mode mode = Mode.NONE;
    private volatile boolean stopped;

    private WebDriver driver;
    private DevTools devTools;

    private int seq;
    private long bytes;
    private int frames;
    private int images;
    private final Map<String, String> stored = new HashMap<>();
    private Instant startedAt;

    private final Throttle store;
    private final Throttle liveFeed;

    PeripheralRecorder(final Path dir, final RecordingQuality quality, final int testCase, final Consumer<JsonObject> live) {
        this.dir = dir;
        this.quality = quality;
        this.testCase = testCase;
        this.live = live;
        this.store = new Throttle(quality.maxFramesPerSecond, this::storeFrame);
        this.liveFeed = new Throttle(LIVE_FRAMES_PER_SECOND, this::sendLive);
    }

    Mode mode() {
        return mode;
    }

    /**
     * Starts recording the browser. If the browser cannot stream frames the recording falls back to
     * one screenshot per step.
     */
    synchronized void start(final WebDriver webDriver) {
        // A recorder starts once. A stop before start prevents it for good.
        if (mode != Mode.NONE || stopped) return;

        this.driver = webDriver;
        this.startedAt = Instant.now();
        try {
            Files.createDirectories(dir.resolve("frames"));
        } catch (final IOException e) {
            LOG.error("Cannot create the recording folder " + dir, e);
            // Setting stopped makes every later start and afterStep do nothing. mode stays NONE,
            // so stop writes no meta.
            stopped = true;
            return;
        }

        mode = startScreencast(webDriver) ? Mode.SCREENCAST : Mode.SCREENSHOTS;
        // meta.json is written at start as well, with stoppedAt null, so a run that never stops
        // still leaves one.
        writeMeta();
    }

    private boolean startScreencast(final WebDriver webDriver) {
        try {
            // Remote drivers may not implement HasDevTools themselves; the Augmenter adds it where
            // the browser supports it.
            final WebDriver withDevTools = webDriver instanceof HasDevTools
                    ? webDriver : new Augmenter().augment(webDriver);
            if (!(withDevTools instanceof HasDevTools hasDevTools)) return false;

            final Optional<DevTools> maybe = hasDevTools.maybeGetDevTools();
            if (maybe.isEmpty()) return false;

            this.devTools = maybe.get();
            devTools.createSessionIfThereIsNotOne();

            devTools.addListener(Page.screencastFrame(), frame -> {
                try {
                    // The acknowledgement is sent even after stop, since the browser waits for it
                    // before sending further frames.
                    devTools.send(Page.screencastFrameAck(frame.getSessionId()));
                } catch (final Exception ignored) {
                    // A lost acknowledgement does not break the run.
                }
                if (!stopped) {
                    store.offer(new Frame(Base64.getDecoder().decode(frame.getData()), System.currentTimeMillis()));
                }
            });

            devTools.send(Page.startScreencast(
                    Optional.of(Page.StartScreencastFormat.JPEG),
                    Optional.of(quality.jpegQuality),
                    Optional.empty(), Optional.empty(),
                    Optional.of(1)));
            return true;
        } catch (final Exception e) {
            LOG.info("No screencast for this browser; recording a screenshot per step: " + e.getMessage());
            // Without devTools, stop() sends no stopScreencast.
            this.devTools = null;
            return false;
        }
    }

    /**
     * Called when one step has ended: keeps the failure image and, in the screenshot fallback, takes
     * the step screenshot that stands in for the missing stream.
     */
    void afterStep(final String stepId, final boolean failed, final String failureScreenshot) {
        if (mode == Mode.NONE || stopped) return;

        // The failure image is kept as the PNG it came as.
        if (failed && failureScreenshot != null && !failureScreenshot.isBlank()) {
            try {
                writeImage(Base64.getDecoder().decode(failureScreenshot), "png", "failure", stepId,
                        System.currentTimeMillis());
            } catch (final IllegalArgumentException ignored) {
                // A malformed screenshot loses the failure image, not the step.
            }
        }

        // A driver without TakesScreenshot records no step frames in this mode.
        if (mode == Mode.SCREENSHOTS && driver instanceof TakesScreenshot camera) {
            try {
                // Step screenshots are converted to JPEG at the screencast quality so that both
                // sources match.
                final byte[] jpeg = toJpeg(camera.getScreenshotAs(OutputType.BYTES), quality.jpegQuality);
                final Frame frame = new Frame(jpeg, System.currentTimeMillis());
                // Step frames skip the store throttle, one per step, but the live feed stays
                // throttled.
                writeImage(frame.data(), "jpg", "step", stepId, frame.at());
                liveFeed.offer(frame);
            } catch (final Exception e) {
                LOG.warn("Could not take the step screenshot for the recording", e);
            }
        }
    }

    /** Stops the recording and leaves the finished run on disk. */
    void stop() {
        // The flush runs outside this lock on purpose. The screencast listener takes the throttle
        // lock and then this one (offer, storeFrame, writeImage), so flushing while holding this
        // lock would take them in the opposite order.
        synchronized (this) {
            if (stopped) return;
        }
        // The flush comes before stopped is set, so a frame still waiting in the throttle is
        // written, and sendLive still lets it through to the viewer.
        store.flush();
        synchronized (this) {
            stopped = true;
        }

        if (devTools != null) {
            try {
                devTools.send(Page.stopScreencast());
            } catch (final Exception ignored) {
                // The browser is gone or closing — nothing left to stop.
            }
        }

        if (mode != Mode.NONE) {
            writeMeta();
        }
    }

    /** Removes the recording already on disk. */
    void discard() {
        try {
            RecordingStore.delete(dir);
        } catch (final IOException e) {
            LOG.warn("Could not delete the recording " + dir, e);
        }
    }

    synchronized JsonObject summary() {
        return new JsonObject()
                .put("mode", mode.name())
                .put("quality", quality.name())
                .put("frames", frames)
                .put("images", images)
                .put("bytes", bytes);
    }

    private void storeFrame(final Frame frame) {
        // Stream frames belong to no step, so their index lines have no stepId.
        writeImage(frame.data(), "jpg", "frame", null, frame.at());
        liveFeed.offer(frame);
    }

    private void sendLive(final Frame frame) {
        // live is null when nobody watches. No live frames are sent after stop.
        if (live == null || stopped) return;
        live.accept(new JsonObject()
                .put("type", "frame")
                .put("testCase", testCase)
                .put("ts", frame.at())
                .put("data", Base64.getEncoder().encodeToString(frame.data())));
    }

    /** Writes one image (a deduplicated file) and its line of the timeline index. */
    private synchronized void writeImage(final byte[] data, final String extension, final String kind,
                                         final String stepId, final long at) {
        // seq grows for every image, including repeats and failed writes. A new file takes the seq
        // of its first appearance: a third image gives 000003.jpg, and a repeat of it at seq 7
        // still points to 000003.jpg.
        seq++;
        final String hash = hash(data);
        String file = stored.get(hash);
        try {
            if (file == null) {
                file = String.format("%06d.%s", seq, extension);
                Files.write(dir.resolve("frames").resolve(file), data);
                // The hash is kept only after the file is written, so after a failed write the
                // next identical image is written again.
                stored.put(hash, file);
                images++;
                // bytes counts unique files only, while frames counts index lines, repeats
                // included.
                bytes += data.length;
            }

            final JsonObject line = new JsonObject().put("seq", seq).put("ts", at).put("file", file).put("kind", kind);
            if (stepId != null) line.put("stepId", stepId);
            Files.writeString(dir.resolve("index.jsonl"), line.encode() + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            frames++;
        } catch (final IOException e) {
            LOG.warn("Could not write a recording frame to " + dir, e);
        }
    }

    private static String hash(final byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(data));
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException("Every JVM has SHA-256", e);
        }
    }

    private synchronized void writeMeta() {
        try {
            final JsonObject meta = summary()
                    .put("testCase", testCase)
                    .put("startedAt", startedAt == null ? null : startedAt.toString())
                    .put("stoppedAt", stopped ? Instant.now().toString() : null);
            // The whole file is replaced each time.
            Files.writeString(dir.resolve("meta.json"), meta.encodePrettily(), StandardCharsets.UTF_8);
        } catch (final IOException e) {
            LOG.warn("Could not write the recording meta of " + dir, e);
        }
    }

    /** Encodes an image as a JPEG with the given compression quality (0–100). */
    static byte[] toJpeg(final byte[] image, final int quality) throws IOException {
        final BufferedImage source = ImageIO.read(new ByteArrayInputStream(image));
        // JPEG has no transparency: pour the image onto an opaque background.
        final BufferedImage rgb = new BufferedImage(source.getWidth(), source.getHeight(), BufferedImage.TYPE_INT_RGB);
        // The new image starts black, so transparent areas come out black.
        rgb.getGraphics().drawImage(source, 0, 0, null);

        final Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName("jpg");
        final ImageWriter writer = writers.next();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            final ImageWriteParam param = writer.getDefaultWriteParam();
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            // Maps 0–100 onto 0.0–1.0, e.g. 80 becomes 0.8.
            param.setCompressionQuality(quality / 100f);
            writer.write(null, new IIOImage(rgb, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }

    record Frame(byte[] data, long at) {}

    /**
     * Lets one frame per interval through; if more arrive in between, the most recent one waits and
     * is sent when the interval closes.
     */
    static final class Throttle {

        private final long intervalMs;
        private final Consumer<Frame> out;
        /**
         * Starting half of Long.MIN_VALUE lets the first offer always pass, while now minus lastAt
         * still cannot overflow the way it would with Long.MIN_VALUE itself.
         */
        private long lastAt = Long.MIN_VALUE / 2;
        private Frame pending;
        private ScheduledFuture<?> scheduled;

        Throttle(final int perSecond, final Consumer<Frame> out) {
            // A limit of 0 or less, or above 1000, gives an interval of 0, and every frame passes.
            // At 5 per second the interval is 200 ms.
            this.intervalMs = perSecond <= 0 ? 0 : 1000L / perSecond;
            this.out = out;
        }

        synchronized void offer(final Frame frame) {
            final long now = System.currentTimeMillis();
            if (intervalMs == 0 || now - lastAt >= intervalMs) {
                // A frame that passes at once supersedes the waiting one, so the flush scheduled
                // for it then finds nothing to send.
                pending = null;
                lastAt = now;
                out.accept(frame);
                return;
            }

            pending = frame;
            if (scheduled == null) {
                // Only one flush is scheduled per interval, for the rest of it. For example, with
                // lastAt 1000, now 1150 and a 200 ms interval, it runs in 50 ms. Later offers only
                // replace the pending frame.
                scheduled = FLUSHER.schedule(this::flush, intervalMs - (now - lastAt), TimeUnit.MILLISECONDS);
            }
        }

        synchronized void flush() {
            scheduled = null;
            if (pending == null) return;
            final Frame frame = pending;
            pending = null;
            // The next interval counts from when the waiting frame went out, not from when it
            // arrived.
            lastAt = System.currentTimeMillis();
            out.accept(frame);
        }
    }
}
