package app.proxy;

/** Type of HttpClients' Kotlin companion (HttpClients.Companion, HttpClients.defaultConfig); it has no members. */
public final class ClientConfig {
}
