/*
 * Camera interface that gives access to its info, control and state. Control exposes the sensor
 * rectangle, and State takes stream state observers on a given executor.
 */
package cameraimpl;

import android.graphics.Rect;

import java.util.concurrent.Executor;

import streamstate.StreamStateObserver;

/** A camera as the preview code sees it. */
public interface InternalCamera {
    InternalCameraInfo cameraInfo();

    Control cameraControl();

    State cameraState();

    interface Control {
        Rect sensorRect();
    }

    interface State {
        void addObserver(Executor executor, StreamStateObserver observer);
    }
}
