package app.support;

/** Type of AppUtils' unused static {@code holder} field. */
public final class Holder {
}
