package camerautil;

import androidx.core.util.Preconditions;

/** {@link Preconditions#checkState(boolean, String)} with the message first. */
public final class StateChecks {
    private StateChecks() {
    }

    public static void checkState(String message, boolean expression) {
        Preconditions.checkState(expression, message);
    }
}
