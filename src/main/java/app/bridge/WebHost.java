package app.bridge;

/**
 * Marker for the activity that hosts the WebView and the "diplus" bridge (MainActivity). It has no members: every
 * user casts it to MainActivity.
 */
public interface WebHost {
}
