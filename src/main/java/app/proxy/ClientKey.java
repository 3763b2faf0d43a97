package app.proxy;

/** Key of HttpClients' client cache: scheme, the three timeouts (ms), ranged (RangeInterceptor) and live (LiveBypassInterceptor). */
public record ClientKey(boolean https, long connectMs, long readMs, long writeMs, boolean ranged, boolean live) {
}
