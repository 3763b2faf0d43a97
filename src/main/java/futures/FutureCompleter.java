package futures;

/** Completes a future with a value. */
public interface FutureCompleter {
    boolean set(Object value);
}
