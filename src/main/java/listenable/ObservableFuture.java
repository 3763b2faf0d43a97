package listenable;

import com.google.common.util.concurrent.ListenableFuture;

/** A future that takes completion listeners (guava's {@link ListenableFuture}). */
public interface ObservableFuture<V> extends ListenableFuture<V> {
}
