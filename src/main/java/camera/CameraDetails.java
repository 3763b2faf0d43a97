package camera;

/** Information about a camera. */
public interface CameraDetails {
}
