/*
 * Scans the pack folder once, lazily, and caches two sorted, unmodifiable lists of annotated
 * classes. Both getters are synchronized on the class and call load when their list is null. load
 * fills both lists together, so whichever getter runs first loads for both. packUrls lists the jar
 * files and subfolders. A URLClassLoader over them, parented by this class's loader, resolves the
 * classes, and Reflections finds the annotated types.
 */
package josf.packs;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.reflections.Reflections;
import org.reflections.scanners.Scanners;
import org.reflections.util.ConfigurationBuilder;

import josf.action.BaseAction;
import josf.action.JosfAction;
import josf.object.strategy.JosfObjectStrategy;
import josf.object.strategy.ObjectStrategy;
import josf.util.Logger;

/**
 * The installed action packs. A pack is a jar (or a class folder) in the packs folder, system
 * property {@code josf.packs.dir} (default {@code action-packs} in the working directory). Its
 * action classes carry {@link JosfAction}, its location strategies {@link JosfObjectStrategy}.
 * The packs are read once; with no folder or no packs both lists are empty.
 */
public class ActionPack {

    private static final Logger LOG = Logger.getLogger(ActionPack.class);

    private static List<Class<BaseAction>> actionClasses;
    private static List<Class<ObjectStrategy>> objectStrategyClasses;

    public static synchronized List<Class<BaseAction>> getActionClasses() {
        if (actionClasses == null) {
            load();
        }
        return actionClasses;
    }

    public static synchronized List<Class<ObjectStrategy>> getObjectStrategyClasses() {
        if (objectStrategyClasses == null) {
            load();
        }
        return objectStrategyClasses;
    }

    @SuppressWarnings("unchecked")
    private static void load() {
        List<Class<BaseAction>> actions = new ArrayList<>();
        List<Class<ObjectStrategy>> strategies = new ArrayList<>();
        List<URL> packs = packUrls();
        if (!packs.isEmpty()) {
            // Java's parent-first delegation makes pack classes see the same BaseAction,
            // ObjectStrategy and annotation classes as the host. Without it, the isAssignableFrom
            // checks below could fail for genuine subclasses.
            ClassLoader loader = new URLClassLoader(packs.toArray(new URL[0]), ActionPack.class.getClassLoader());
            // Scanning only the pack URLs keeps host classes out of the results, and the added
            // loader lets Reflections load the types it finds.
            Reflections reflections = new Reflections(new ConfigurationBuilder()
                    .setUrls(packs)
                    .addClassLoaders(loader)
                    .setScanners(Scanners.TypesAnnotated, Scanners.SubTypes));
            for (Class<?> type : reflections.getTypesAnnotatedWith(JosfAction.class, true)) {
                // Annotated types that do not extend BaseAction are skipped without a log entry.
                if (BaseAction.class.isAssignableFrom(type)) {
                    actions.add((Class<BaseAction>) type);
                }
            }
            for (Class<?> type : reflections.getTypesAnnotatedWith(JosfObjectStrategy.class, true)) {
                // The same filter applies to strategies: an annotated class that is not an
                // ObjectStrategy is dropped.
                if (ObjectStrategy.class.isAssignableFrom(type)) {
                    strategies.add((Class<ObjectStrategy>) type);
                }
            }
            // Sorting by fully qualified name gives an order independent of scan order, e.g. a.B
            // before a.C.
            actions.sort(Comparator.comparing(Class::getName));
            strategies.sort(Comparator.comparing(Class::getName));
        }
        LOG.info(String.format("Action packs: %d actions, %d location strategies", actions.size(), strategies.size()));
        // The copies are unmodifiable, so callers cannot change the cache. With no packs both
        // lists become empty rather than null, which also prevents a second load.
        actionClasses = List.copyOf(actions);
        objectStrategyClasses = List.copyOf(strategies);
    }

    private static List<URL> packUrls() {
        // A relative property value resolves against the working directory; a missing folder
        // yields no URLs.
        Path folder = Paths.get(System.getProperty("josf.packs.dir", "action-packs"));
        List<URL> urls = new ArrayList<>();
        if (!Files.isDirectory(folder)) {
            return urls;
        }
        try (Stream<Path> entries = Files.list(folder)) {
            // Sorted entries give a fixed URL order. Plain files other than jars are ignored, and
            // the suffix test is case-sensitive, so notes.txt and X.JAR are both skipped.
            for (Path entry : entries.sorted().toList()) {
                if (Files.isDirectory(entry) || entry.toString().endsWith(".jar")) {
                    urls.add(entry.toUri().toURL());
                }
            }
        } catch (IOException e) {
            // MalformedURLException is an IOException too. Either way the URLs gathered before the
            // failure are still returned and loaded.
            LOG.warn("Unable to read the action packs in " + folder.toAbsolutePath(), e);
        }
        return urls;
    }
}
