/*
 * Contract for a version-specific session configuration. The platform object is returned untyped
 * as Object for callers to cast, and the other parts are read or set through holder types.
 */
package camera.compat;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;

import java.util.List;
import java.util.concurrent.Executor;

/** Version dependent session configuration. */
public interface SessionConfigurationImpl {
    Object getSessionConfiguration();

    int getSessionType();

    CameraCaptureSession.StateCallback getStateCallback();

    List<OutputConfigurationHolder> getOutputConfigurations();

    InputConfigurationHolder getInputConfiguration();

    void setSessionParameters(CaptureRequest sessionParameters);

    void setInputConfiguration(InputConfigurationHolder inputConfiguration);

    Executor getExecutor();
}
