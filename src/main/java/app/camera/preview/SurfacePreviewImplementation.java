/*
 * Preview implementation that adds nothing of its own; it only hands parent and transform to
 * PreviewImplementation.
 */
package app.camera.preview;

/** The SurfaceView preview implementation. */
public final class SurfacePreviewImplementation extends PreviewImplementation {
    public SurfacePreviewImplementation(PreviewView parent, PreviewTransform transform) {
        super(parent, transform);
    }
}
