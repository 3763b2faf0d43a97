package camera;

import java.util.concurrent.Executor;

import cameraimpl.InternalCamera;

import viewcallbacks.SurfaceCallbacks;

/** A camera's request for a preview surface. */
public abstract class PreviewSurfaceRequest {
    public InternalCamera camera;

    public abstract void setTransformationListener(Executor executor, SurfaceCallbacks listener);
}
