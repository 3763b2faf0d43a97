package cameraimpl;

/** Callback for camera capture events; the default does nothing. */
public abstract class CaptureCallback {
    public void onCaptureCompleted(int captureConfigId, CaptureResult result) {
    }
}
