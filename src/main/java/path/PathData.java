package path;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

/** {@link PathParser} under the name the decompiled files use. */
public final class PathData {
    private PathData() {
    }

    public static Path parse(String pathData) {
        return PathParser.createPathFromPathData(pathData);
    }
}
