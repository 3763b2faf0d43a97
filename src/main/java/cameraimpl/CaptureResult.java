package cameraimpl;

/** The result of a camera capture. */
public interface CaptureResult {
}
