package josf.ai.gpt;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds, per key, a request shape the server accepts - trying fixed
 * candidates in order and remembering the accepted one.
 *
 * @param <T> the candidate type
 */
public final class RequestShapeProbe<T> {

    private final List<T> candidates;
    /**
     * Concurrent so keys can be probed from several threads; it rejects null, so accept and seed
     * need a non-null key and shape.
     */
    private final Map<String, T> accepted = new ConcurrentHashMap<>();

    public RequestShapeProbe(List<T> candidates) {
        // Copied so later changes to the caller's list do not alter the order; null candidates are
        // rejected.
        this.candidates = List.copyOf(candidates);
    }

    /**
     * The candidate to send now: the remembered one if it has not been
     * rejected, otherwise the first candidate not rejected yet. Null once
     * every candidate has been rejected.
     */
    public T pick(String key, Set<T> rejected) {
        T known = accepted.get(key);
        // A remembered shape is tried ahead of earlier candidates in the list.
        if (known != null && !rejected.contains(known)) {
            return known;
        }
        return candidates.stream()
                .filter(c -> !rejected.contains(c))
                .findFirst().orElse(null);
    }

    /** True once any shape for this key has been accepted. */
    public boolean isKnown(String key) {
        return accepted.containsKey(key);
    }

    /** Remembers an accepted shape, replacing any earlier one. */
    public void accept(String key, T shape) {
        accepted.put(key, shape);
    }

    /** Remembers a shape learned from elsewhere. Never overrides a shape
     *  already known for the key. */
    public void seed(String key, T shape) {
        accepted.putIfAbsent(key, shape);
    }
}
