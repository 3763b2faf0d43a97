/*
 * A final checked IOException subtype that carries only a message and no cause.
 */
package app.bridge;

import java.io.IOException;

public final class BridgeIOException extends IOException {
    public BridgeIOException(String msg) { super(msg); }
}
