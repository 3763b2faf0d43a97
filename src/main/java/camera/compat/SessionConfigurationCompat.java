package camera.compat;

import android.hardware.camera2.params.OutputConfiguration;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import internal.SessionStateCallback;

/**
 * Helper for {@link SessionConfiguration} class introduced in API level 28. This allows for
 * backwards compatibility.
 */
public final class SessionConfigurationCompat {
    /**
     * Either the legacy or the platform implementation; equality and hashing delegate to it.
     */
    public final SessionConfigurationImpl sessionImpl;

    /**
     * Creates a new instance of {@link SessionConfigurationCompat}.
     *
     * @param sessionType           The type of session.
     * @param outputConfigurations  A list of {@link OutputConfigurationHolder}s.
     * @param executor              The executor which will be used for invoking the callbacks.
     * @param stateCallbackCompat   A state callback interface implementation.
     */
    public SessionConfigurationCompat(int sessionType,
                                      ArrayList<OutputConfigurationHolder> outputConfigurations, Executor executor,
                                      SessionStateCallback stateCallbackCompat) {
        final int configSdkVersion = Build.VERSION.SDK_INT;
        // Below API 28 there is no platform session configuration, so the values are kept in
        // LegacySessionConfiguration.
        if (configSdkVersion < 28) {
            sessionImpl =
                    new LegacySessionConfiguration(sessionType, outputConfigurations, executor,
                            stateCallbackCompat);
        } else {
            sessionImpl =
                    new PlatformSessionConfiguration(sessionType, outputConfigurations,
                            executor,
                            stateCallbackCompat);
        }
    }


    /**
     * Returns a new list in the input's order, and an empty input gives an empty list. Every
     * holder must be non-null and wrap a platform OutputConfiguration, or the cast fails.
     */
    public static ArrayList<OutputConfiguration> unwrapOutputConfigurations(
            List<OutputConfigurationHolder> outputConfigurations) {
        ArrayList<OutputConfiguration> outputConfigs =
                new ArrayList<>(outputConfigurations.size());
        for (OutputConfigurationHolder cfg : outputConfigurations) {
            outputConfigs.add(((OutputConfiguration) cfg.impl.getConfiguration()));
        }
        return outputConfigs;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof SessionConfigurationCompat)) {
            return false;
        }
        final SessionConfigurationCompat other = (SessionConfigurationCompat) obj;
        return sessionImpl.equals(other.sessionImpl);
    }

    @Override
    public int hashCode() {
        return sessionImpl.hashCode();
    }
}
