/*
 * Holds a session description in plain fields, for platforms without a SessionConfiguration
 * object, so getSessionConfiguration yields null and session parameters are dropped. The output
 * list is fixed at construction and only the input configuration can change later; equality and
 * hashing are built from outputs, input and session type, while the executor and state callback
 * are left out.
 */
package camera.compat;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import internal.SessionStateCallback;

/**
 * Implementation of {@link SessionConfigurationImpl} not based on a platform
 * SessionConfiguration.
 */
public final class LegacySessionConfiguration implements SessionConfigurationImpl {
    public final int sessionType;
    public final List<OutputConfigurationHolder> outputConfigurations;
    public final CameraCaptureSession.StateCallback stateCallback;
    public final Executor executor;

    /**
     * Null until setInputConfiguration is called; null counts as equal to null in equals and adds
     * 0 to the hash.
     */
    public InputConfigurationHolder inputConfiguration = null;

    public LegacySessionConfiguration(int sessionType,
            ArrayList<OutputConfigurationHolder> outputConfigurations,
            Executor executor, SessionStateCallback stateCallback) {
        this.sessionType = sessionType;
        // Copied before wrapping, so later edits to the caller's list do not show here and the
        // getter returns a read-only view.
        this.outputConfigurations =
                Collections.unmodifiableList(new ArrayList<>(outputConfigurations));
        this.stateCallback = stateCallback;
        this.executor = executor;
    }

    @Override
    public Object getSessionConfiguration() {
        return null;
    }

    @Override
    public int getSessionType() {
        return sessionType;
    }

    @Override
    public CameraCaptureSession.StateCallback getStateCallback() {
        return stateCallback;
    }

    @Override
    public List<OutputConfigurationHolder> getOutputConfigurations() {
        return outputConfigurations;
    }

    @Override
    public InputConfigurationHolder getInputConfiguration() {
        return inputConfiguration;
    }

    @Override
    public void setSessionParameters(CaptureRequest sessionParameters) {
        // Do nothing for legacy configuration.
    }

    @Override
    public void setInputConfiguration(InputConfigurationHolder inputConfig) {

        // Session type 1 is the high speed session type.
        if (sessionType == 1) {
            // The stored input is left unchanged when this throws.
            throw new UnsupportedOperationException(
                    "Method not supported for high speed session types");
        }

        // Any other session type accepts the value, null included, which clears a previously set
        // input.
        inputConfiguration = inputConfig;
    }

    @Override
    public Executor getExecutor() {
        return executor;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LegacySessionConfiguration)) {
            return false;
        }
        final LegacySessionConfiguration other = (LegacySessionConfiguration) obj;

        if (!Objects.equals(inputConfiguration, other.inputConfiguration)) {
            return false;
        }

        if (sessionType != other.sessionType) {
            return false;
        }

        if (outputConfigurations.size() != other.outputConfigurations.size()) {
            return false;
        }

        // Outputs are compared pairwise in order, so the same holders in a different order are not
        // equal.
        for (int i = 0; i < outputConfigurations.size(); i++) {
            if (!outputConfigurations.get(i).equals(other.outputConfigurations.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each part is mixed in with XOR after multiplying by the prime.
        final int prime = 31;
        int h = 1;
        // Worked example: with no outputs the list hash is 1, so h becomes 31 XOR 1 = 30, then 930
        // with no input, then 28830 for session type 0.
        h = h * prime ^ outputConfigurations.hashCode();
        h = h * prime ^ (inputConfiguration == null ? 0 : inputConfiguration.impl.hashCode());
        h = h * prime ^ sessionType;
        return h;
    }
}
