/*
 * Holds the camera info, the LiveData meant to carry the preview stream state, and the preview
 * implementation, all fixed at construction; the class has no methods that read or update them.
 */
package streamstate;

import androidx.lifecycle.MutableLiveData;

import app.camera.preview.PreviewImplementation;

import cameraimpl.InternalCameraInfo;

/** Follows the camera state and reports the preview stream state. */
public final class StreamStateObserver {
    public final InternalCameraInfo cameraInfo;
    /**
     * Typed as Object, so the LiveData itself does not restrict which state values may be posted.
     */
    public final MutableLiveData<Object> streamState;
    public final PreviewImplementation implementation;

    public StreamStateObserver(InternalCameraInfo cameraInfo, MutableLiveData<Object> streamState,
            PreviewImplementation implementation) {
        this.cameraInfo = cameraInfo;
        this.streamState = streamState;
        this.implementation = implementation;
    }
}
