package cameraimpl;

import camera.CameraDetails;

/** Camera information with capture callback registration. */
public interface InternalCameraInfo extends CameraDetails {
    void removeCaptureCallback(CaptureCallback callback);
}
