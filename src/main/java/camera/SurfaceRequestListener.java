package camera;

/** Receives the camera's preview surface requests. */
public interface SurfaceRequestListener {
    void onSurfaceRequested(PreviewSurfaceRequest request);
}
