package listenable;

/** A future whose result is set from outside. */
public interface SettableResult<V> extends ObservableFuture<V> {
}
