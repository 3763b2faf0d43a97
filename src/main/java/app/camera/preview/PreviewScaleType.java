package app.camera.preview;

/** How the camera output is scaled into a {@link PreviewView}. */
public enum PreviewScaleType {
    FILL_START, FILL_CENTER, FILL_END, FIT_START, FIT_CENTER, FIT_END
}
