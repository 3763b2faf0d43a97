package internal;

import android.hardware.camera2.CameraCaptureSession;

/** The session state callback type the session configurations take. */
public abstract class SessionStateCallback extends CameraCaptureSession.StateCallback {
}
