/*
 * Wraps a platform InputConfiguration in a nested Impl object; the outer holder only adds that
 * indirection.
 */
package camera.compat;

import android.hardware.camera2.params.InputConfiguration;

/** Wrapper of a platform {@link InputConfiguration}; {@link #of} keeps null as null. */
public final class InputConfigurationHolder {
    /**
     * Never null, even when the wrapped configuration is.
     */
    public final Impl impl;

    public InputConfigurationHolder(InputConfiguration inputConfiguration) {
        impl = new Impl(inputConfiguration);
    }

    public static InputConfigurationHolder of(InputConfiguration inputConfiguration) {
        // For example, of(null) returns null, while new InputConfigurationHolder(null) gives a
        // holder whose impl holds null.
        return inputConfiguration == null ? null : new InputConfigurationHolder(inputConfiguration);
    }

    public static final class Impl {
        public final InputConfiguration inputConfiguration;

        public Impl(InputConfiguration inputConfiguration) {
            this.inputConfiguration = inputConfiguration;
        }
    }
}
