/*
 * Builds a platform SessionConfiguration from holder-wrapped outputs and answers every query from
 * it. The constructor unwraps each holder, hands the raw configurations to the platform object,
 * then reads them back and wraps each in a new holder chosen by SDK level, so
 * getOutputConfigurations returns new holders rather than the ones passed in. Session type,
 * callback, executor, input and session parameters all pass through to the platform object, and
 * equality and hashing use only that object.
 */
package camera.compat;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Executor;

import internal.SessionStateCallback;

/**
 * Implementation of {@link SessionConfigurationImpl} for API level 28 and above.
 */
public final class PlatformSessionConfiguration implements SessionConfigurationImpl {
    public final SessionConfiguration sessionConfiguration;
    public final List<OutputConfigurationHolder> outputConfigurations;

    /**
     * Creates a new instance of {@link PlatformSessionConfiguration}.
     *
     * @param sessionType           The type of session.
     * @param outputConfigurations  A list of {@link OutputConfigurationHolder}s.
     * @param executor              The executor which will be used for invoking the callbacks.
     * @param stateCallback         A state callback interface implementation.
     */
    public PlatformSessionConfiguration(int sessionType,
            ArrayList<OutputConfigurationHolder> outputConfigurations,
            Executor executor, SessionStateCallback stateCallback) {
        // Each holder must yield an OutputConfiguration from getConfiguration; a null holder in
        // the list throws NullPointerException during unwrapping.
        List<OutputConfiguration> unwrappedOutputConfigs =
                SessionConfigurationCompat.unwrapOutputConfigurations(outputConfigurations);
        sessionConfiguration =
                new SessionConfiguration(sessionType, unwrappedOutputConfigs, executor,
                        stateCallback);
        // The list is read back from the platform object, so the wrapped holders follow its order
        // and contents.
        List<OutputConfiguration> outConfigs = sessionConfiguration.getOutputConfigurations();
        final ArrayList<OutputConfigurationHolder> configs = new ArrayList<>(outConfigs.size());
        for (OutputConfiguration config : outConfigs) {
            OutputConfigurationHolder holder = null;
            if (config != null) {
                LegacyOutputConfigurationImpl configurationImpl;
                // Follows the same SDK ladder as OutputConfigurationHolder: from 33 the raw
                // configuration, from 28 an Api28 holder, otherwise a legacy holder.
                int configSdkVersion = Build.VERSION.SDK_INT;
                if (configSdkVersion >= 33) {
                    configurationImpl = new Api33OutputConfigurationImpl(config);
                } else if (configSdkVersion >= 28) {

                    configurationImpl =
                            new Api28OutputConfigurationImpl(new Api28OutputConfigurationHolder(config));
                } else {
                    configurationImpl =
                            new LegacyOutputConfigurationImpl(new LegacyOutputConfigurationHolder(config));
                }
                // The constructor that takes a ready impl is used, so the holder does no wrapping
                // of its own.
                holder = new OutputConfigurationHolder(configurationImpl);
            }
            // A null entry is kept as a null holder, keeping the list the same size and order as
            // the platform's.
            configs.add(holder);
        }

        this.outputConfigurations = Collections.unmodifiableList(configs);
    }

    @Override
    public Object getSessionConfiguration() {
        return sessionConfiguration;
    }

    @Override
    public int getSessionType() {
        return sessionConfiguration.getSessionType();
    }

    @Override
    public CameraCaptureSession.StateCallback getStateCallback() {
        return sessionConfiguration.getStateCallback();
    }

    @Override
    public List<OutputConfigurationHolder> getOutputConfigurations() {
        return outputConfigurations;
    }

    @Override
    public InputConfigurationHolder getInputConfiguration() {
        // Each call builds a new holder from the platform's current input configuration.
        return InputConfigurationHolder.of(sessionConfiguration.getInputConfiguration());
    }

    @Override
    public void setSessionParameters(CaptureRequest sessionParameters) {
        sessionConfiguration.setSessionParameters(sessionParameters);
    }

    @Override
    public void setInputConfiguration(InputConfigurationHolder inputConfiguration) {
        // Reads the wrapped platform input directly; a null holder throws NullPointerException
        // here.
        InputConfiguration config = inputConfiguration.impl.inputConfiguration;
        sessionConfiguration.setInputConfiguration(config);
    }


    @Override
    public Executor getExecutor() {
        return sessionConfiguration.getExecutor();
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof PlatformSessionConfiguration)) {
            return false;
        }

        final PlatformSessionConfiguration other = (PlatformSessionConfiguration) obj;
        SessionConfiguration otherSessionConfig =
                (SessionConfiguration) other.getSessionConfiguration();
        // Two instances are equal exactly when their platform SessionConfiguration objects are,
        // whatever the holders in the output lists.
        return Objects.equals(sessionConfiguration, otherSessionConfig);
    }

    @Override
    public int hashCode() {
        return sessionConfiguration.hashCode();
    }
}
