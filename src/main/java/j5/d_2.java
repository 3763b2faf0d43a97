package j5;

/** kotlin.Result.Failure under its R8 name: the failure a runCatching block gave. */
public final class d_2 {
    public final Throwable exception;

    public d_2(Throwable exception) { this.exception = exception; }
}
