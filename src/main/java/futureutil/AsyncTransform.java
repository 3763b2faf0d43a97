package futureutil;

import listenable.ObservableFuture;

/** Turns a value into a future. */
public interface AsyncTransform {
    ObservableFuture apply(Object input);
}
