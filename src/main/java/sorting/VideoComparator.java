package sorting;

import java.io.File;
import java.util.Comparator;

import org.json.JSONObject;

/**
 * The download list's orderings, newest first. Kind 10 orders the app folder's files by last
 * modification time; kind 11 orders the merged list's entries by {@code dateAdded} (ms), as the
 * MediaStore query does with {@code date_added DESC}.
 */
@SuppressWarnings("rawtypes")
public final class VideoComparator implements Comparator {
    public final int kind;

    public VideoComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public int compare(Object a, Object b) {
        switch (kind) {
            case 10:
                return Long.compare(((File) b).lastModified(), ((File) a).lastModified());
            default:
                return Long.compare(((JSONObject) b).optLong("dateAdded"), ((JSONObject) a).optLong("dateAdded"));
        }
    }
}
