/*
 * Static helpers shared across the app: per-download JSON metadata and cover images stored under
 * hashed file names, WebView text responses with permissive CORS headers, main-thread checks,
 * ASCII case helpers, byte-range checks, a chained hash table whose bucket array is a byte, short
 * or int array, theme and drawable helpers, and camera flash detection. saveDownloadMetadata,
 * recordSource and deleteDownloadCache work as a set: the first writes the file named by
 * getMetadataFile and hands any sourceKey to recordSource to copy a cover, and the last deletes
 * the metadata file and a hashed thumbnail in cache/download_thumbs. The hash-table helpers expect
 * bucket arrays from newPowerOfTwoArray, read and written only through getElement and setElement.
 */
package app.support;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ColorStateListDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.webkit.WebResourceResponse;

import androidx.camera.camera2.internal.compat.quirk.FlashAvailabilityBufferUnderflowQuirk;

import arrays.ArrayExtKt;

import assertions.StateChecks;

import camerainfo.CameraInfoSource;

import carousel.ItemInfo;

import collect.MappingIterator;

import com.google.android.material.carousel.CarouselLayoutManager;

import common.Checks;
import common.KotlinUtils;

import kotlin.Pair;

import androidx.core.graphics.drawable.DrawableCompat;

import app.bridge.HexByteFormatter;

import geometry.OffsetTarget;

import com.google.android.material.resources.MaterialAttributes;

import androidx.core.view.animation.PathInterpolatorCompat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kotlin.collections.MapsKt;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import androidx.core.graphics.PathParser;

import androidx.camera.camera2.internal.compat.quirk.DeviceQuirks;

import com.velnenor.sentry.DiskCache;

import kotlin.io.FilesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

public abstract class AppUtils {

    /**
     * Shared across threads; volatile makes a reference written by one thread visible to readers
     * on others.
     */
    public static volatile Holder holder;

    /**
     * Headers attached to every generated text response: any origin may read it, only GET and HEAD
     * are advertised, and Range and Content-Type request headers are allowed so scripts can make
     * partial requests.
     */
    public static Map corsHeaders() {
        Map headers = MapsKt.mapOf(new Pair<>("Access-Control-Allow-Origin", "*"),
                new Pair<>("Access-Control-Allow-Methods", "GET, HEAD"),
                new Pair<>("Access-Control-Allow-Headers", "Range, Content-Type"));
        return headers;
    }

    /**
     * Builds a plain-text WebView response whose body is the UTF-8 bytes of text; the same text is
     * also passed as the HTTP reason phrase, so it appears in the status line too.
     */
    public static WebResourceResponse createTextResponse(int status, String text) {
        byte[] bytes = text.getBytes(Charsets.UTF_8);
        Checks.checkNotNullResult("getBytes(...)", bytes);
        return new WebResourceResponse("text/plain",
                "utf-8", status, text, corsHeaders(), new ByteArrayInputStream(bytes));
    }

    /**
     * Maps a download id to its metadata file: the SHA-256 digest of the id's UTF-8 bytes, each
     * byte rendered by HexByteFormatter.FORMATTER_0 and joined, plus ".json", inside
     * files/download_meta. The same id always gives the same name and the id's own characters
     * never reach the file system. The directory is not created here, so callers that write must
     * make it.
     */
    public static File getMetadataFile(Context context, String localId) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = localId.getBytes(Charsets.UTF_8);
        Checks.checkNotNullResult("getBytes(...)", bytes);
        byte[] digestBytes = digest.digest(bytes);
        Checks.checkNotNull(digestBytes);
        String name = ArrayExtKt.joinToString(digestBytes, HexByteFormatter.FORMATTER_0).concat(".json");
        return new File(new File(context.getFilesDir(), "download_meta"), name);
    }

    /**
     * Persists a download's metadata JSON, then links the download to its source cover. Both steps
     * run only for an id that is non-blank after trimming and non-blank JSON, and each swallows
     * every failure, so invalid JSON or an I/O error leaves nothing written; a failure in the
     * first step does not stop the second.
     */
    public static void saveDownloadMetadata(Context context, String localId, String json) {
        Checks.checkNotNull("context", context);
        Checks.checkNotNull("localId", localId);
        Checks.checkNotNull("metaJson", json);
        String trimmedId = StringsKt.trim(localId).toString();
        if (trimmedId.length() != 0 && !StringsKt.isBlank(json)) {
            try {
                // Parsing rejects text that is not a JSON object before any file is touched, and
                // re-serializing stores the compact form rather than the caller's exact text.
                JSONObject obj = new JSONObject(json);
                File file = getMetadataFile(context, trimmedId);
                File parent = file.getParentFile();
                // getMetadataFile does not create download_meta, so it is made here before the
                // write.
                if (parent != null) parent.mkdirs();
                String jsonString = obj.toString();
                Checks.checkNotNullResult("toString(...)", jsonString);
                Charset charset = Charsets.UTF_8;
                Checks.checkNotNull("charset", charset);
                byte[] bytes = jsonString.getBytes(charset);
                Checks.checkNotNullResult("getBytes(...)", bytes);
                Checks.writeBytes(file, bytes);
            } catch (Throwable t) {
            }
        }
        // Second pass reads sourceKey; a missing key gives the empty default, which skips
        // recordSource, while {"sourceKey":" abc "} calls it with "abc".
        String trimmedId2 = StringsKt.trim(localId).toString();
        if (trimmedId2.length() == 0 || StringsKt.isBlank(json)) return;
        try {
            JSONObject obj2 = new JSONObject(json);
            String source = obj2.optString("sourceKey", "");
            Checks.checkNotNullResult("optString(...)", source);
            String trimmedSource = StringsKt.trim(source).toString();
            if (trimmedSource.length() > 0) {
                recordSource(context, trimmedSource, trimmedId2);
            }
        } catch (Throwable t2) {
        }
    }

    /**
     * Links a download to the recording it came from: the recording's cached cover (if any) is
     * copied to the download's cover slot, {@code cache/download_thumbs/<hash of localId>.jpg},
     * which the download list and thumb.proxy/download-cover read.
     */
    public static void recordSource(Context context, String sourceKey, String localId) throws IOException {
        File cover = DiskCache.getCoverFile(context, sourceKey);
        // No copy is made when the cached cover is absent, not a regular file or empty, so an
        // earlier download cover stays as it was.
        if (!cover.isFile() || cover.length() <= 0) return;
        File target = new File(new File(context.getCacheDir(), "download_thumbs"), DiskCache.hashedName(localId.trim()) + ".jpg");
        // The true flag overwrites any cover already stored for this id; the copy uses an
        // 8192-byte buffer.
        FilesKt.copyTo(cover, target, true, 8192);
    }

    /**
     * Removes what a download left behind: its metadata file and the thumbnail in
     * cache/download_thumbs named by the SHA-256 digest of the trimmed id formatted by
     * HexByteFormatter.FORMATTER_1 plus ".jpg". A blank id is ignored, missing files are not an
     * error, and each deletion swallows its own failures so the second still runs.
     */
    public static void deleteDownloadCache(Context context, String localId) {
        Checks.checkNotNull("context", context);
        Checks.checkNotNull("localId", localId);
        String trimmedId = StringsKt.trim(localId).toString();
        if (trimmedId.length() == 0) return;
        try {
            getMetadataFile(context, trimmedId).delete();
        } catch (Throwable t) {
        }
        if (StringsKt.trim(trimmedId).toString().length() == 0) return;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] bytes = StringsKt.trim(trimmedId).toString().getBytes(Charsets.UTF_8);
            Checks.checkNotNullResult("getBytes(...)", bytes);
            byte[] digestBytes = digest.digest(bytes);
            Checks.checkNotNull(digestBytes);
            String name = ArrayExtKt.joinToString(digestBytes, HexByteFormatter.FORMATTER_1).concat(".jpg");
            new File(new File(context.getCacheDir(), "download_thumbs"), name).delete();
        } catch (Throwable t3) {
        }
    }

    /**
     * Deletes a file or a whole tree depth-first, returning true only if every entry went.
     * Children go first because a directory must be empty to delete; the recursive call sits left
     * of && so every child is attempted even after an earlier failure. A directory whose listing
     * fails (listFiles null) is left in place and reports false.
     */
    public static boolean deleteRecursively(File file) {
        if (file.isDirectory()) {
            File[] contents = file.listFiles();
            if (contents == null) return false;
            boolean success = true;
            for (File child : contents) {
                success = deleteRecursively(child) && success;
            }
            return file.delete() && success;
        } else {
            return file.delete();
        }
    }

    /**
     * Returns the entry name of the view's id, such as "submit" for R.id.submit; a view without an
     * id, or an id absent from resources, makes the lookup throw and gives "UNKNOWN".
     */
    public static String getViewResourceName(View view) {
        try {
            return view.getContext().getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "UNKNOWN";
        }
    }

    public static void assertMainThread() {
        StateChecks.checkState("Not in application's main thread", isMainThread());
    }

    /**
     * Compares threads, so this is true only on the thread that owns the main looper.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper().getThread() == Thread.currentThread();
    }

    /**
     * On the main thread the task runs synchronously and finishes before this returns; elsewhere
     * it is posted and runs later. A post that returns false, as when the main looper is quitting,
     * fails the state check.
     */
    public static void runOnMainThread(Runnable runnable) {
        if (isMainThread()) {
            runnable.run();
        } else {
            boolean posted = new Handler(Looper.getMainLooper()).post(runnable);
            StateChecks.checkState("Unable to post to main thread", posted);
        }
    }
    /**
     * Uppercases only a-z (97 to 122), leaving every other char, including non-ASCII letters,
     * untouched. The first loop looks for the first lowercase letter; if none exists the original
     * instance is returned without copying. Otherwise the chars are copied once and converted from
     * that index by flipping bit 0x20, the bit that separates an ASCII letter's two cases: "abC"
     * finds 'a' at 0 and becomes "ABC".
     */
    public static String toUpperCaseAscii(String str) {
        int length = str.length();

        for (int index = 0;
             index < length;
             index++) {
            char charAt = str.charAt(index);
            if (charAt < 97 || charAt > 122) {
                continue;
            }

// Chars before index are already known not to be lowercase, so conversion resumes here rather than
// at 0.
char[] charArray = str.toCharArray();

for (;
     index < length;
     index++) {
        char c = charArray[index];
        if (c >= 97 && c <= 122) {
            charArray[index] = (char) (c ^ 32);
        }
    }

return String.valueOf(charArray);
        }

return str;
    }

    /**
     * Consumes the iterator until an element equal to obj is found, returning true, or the source
     * runs out, returning false. The end is checked on iterator.source while elements come from
     * iterator.next(), so a match is judged on the value next() returns. A null obj matches a null
     * element by identity instead of calling equals.
     */
    public static boolean containsIterator(MappingIterator iterator, Object obj) {
        Iterator it2 = iterator.source;
        if (obj == null) {
            do {
                if (!it2.hasNext()) {
                    return false;
                }
            } while (iterator.next() != null);

            return true;
        } else {
            do {
                if (!it2.hasNext()) {
                    return false;
                }
            } while (!obj.equals(iterator.next()));

            return true;
        }
    }

    /** guava's package-private {@code Hashing.smearedHash}; it has no public counterpart. */
    private static int smearedHash(Object o) {
        throw new UnsupportedOperationException();
    }

    /**
     * Finds and unlinks the entry for obj, returning its index in elements, or -1. i acts as a
     * low-bit mask: hash & i picks the bucket. Buckets hold a node index plus one, 0 meaning
     * empty, and each nextInHashTable slot packs the entry's hash bits above the mask with its
     * successor's index plus one below it. With values null only keys are compared.
     */
    public static int findInHashTable(Object obj, Object value, int i,
                                      Object thHashTable, int[] nextInHashTable, Object[] elements, Object[] values) {
        int hashCode = smearedHash(obj);

        int bucketKey1 = i & hashCode;
        int nodeIndex1 = getElement(bucketKey1, thHashTable);

        if (nodeIndex1 == 0) {
            return -1;
        }

        // The hash bits above the mask; checking them first skips equals calls on entries that
        // merely share a bucket.
        int hashPrefix = ~i & hashCode;
        int previousNodeIndex = -1;

        do {
            int currentNodeIndex = nodeIndex1 - 1;
            int currentNodeMetadata = nextInHashTable[currentNodeIndex];

            if ((currentNodeMetadata & ~i) == hashPrefix
                    && Checks.equal(obj, elements[currentNodeIndex])
                    && (values == null || Checks.equal(value, values[currentNodeIndex]))) {

                int currentNodeHashCodeMask = currentNodeMetadata & i;

                // A match at the chain head moves its successor into the bucket; otherwise the
                // predecessor keeps its own hash bits and takes the successor in its low bits via
                // maskedMerge.
                if (previousNodeIndex == -1) {
                    setElement(bucketKey1, currentNodeHashCodeMask, thHashTable);
                } else {
                    nextInHashTable[previousNodeIndex] = maskedMerge(nextInHashTable[previousNodeIndex],
                            currentNodeHashCodeMask, i);
                }

                return currentNodeIndex;
            }

            // Low bits of the metadata are the next node plus one, so 0 ends the chain.
            int nextNodeIndex1 = currentNodeMetadata & i;
            if (nextNodeIndex1 == 0) {
                return -1;
            }

            previousNodeIndex = currentNodeIndex;
            nodeIndex1 = nextNodeIndex1;

        } while (true);
    }

    /**
     * Takes bits outside mask from a and inside mask from b: a=0b1100, b=0b0011, mask=0b0101 gives
     * 0b1000 | 0b0001 = 0b1001.
     */
    public static int maskedMerge(int a, int b, int mask) {
        return (a & ~mask) | (b & mask);
    }

    /**
     * Without a theme, attributes resolve against resources alone, so theme attribute references
     * stay unresolved; with one, no default style attribute or style resource is applied.
     */
    public static TypedArray obtainAttributes(Resources resources, Resources.Theme theme, AttributeSet set, int[] attrs) {
        if (theme == null) {
            return resources.obtainAttributes(set, attrs);
        }
        return theme.obtainStyledAttributes(set, attrs, 0, 0);
    }

    /**
     * Reads a bucket as unsigned: masking with 0xFF or 0xFFFF turns a stored byte -1 back into
     * 255, so byte and short tables hold values up to 255 and 65535. Any other object is cast to
     * int[] and fails with ClassCastException if it is not one.
     */
    public static int getElement(int index, Object thHashTable) {
        if (thHashTable instanceof byte[]) {
            return ((byte[]) thHashTable)[index] & 0xFF;
        }
        if (thHashTable instanceof short[]) {
            return ((short[]) thHashTable)[index] & 0xFFFF;
        }
        return ((int[]) thHashTable)[index];
    }

    /**
     * The narrowing casts keep only the low 8 or 16 bits; getElement restores the unsigned value,
     * so anything in range round-trips.
     */
    public static void setElement(int index, int value, Object thHashTable) {
        if (thHashTable instanceof byte[]) {
            ((byte[]) thHashTable)[index] = (byte) value;
        } else if (thHashTable instanceof short[]) {
            ((short[]) thHashTable)[index] = (short) value;
        } else {
            ((int[]) thHashTable)[index] = value;
        }
    }

    /**
     * Mirror of toUpperCaseAscii for A-Z (65 to 90): the same instance comes back when no
     * uppercase letter is found, otherwise one converted copy, so "aBc" becomes "abc".
     */
    public static String toLowerCaseAscii(String str) {
        int length = str.length();

        for (int index = 0;
             index < length;
             index++) {
            char charAt = str.charAt(index);
            if (charAt < 65 || charAt > 90) {
                continue;
            }

char[] charArray = str.toCharArray();

for (;
     index < length;
     index++) {
        char c = charArray[index];
        if (c >= 65 && c <= 90) {
            charArray[index] = (char) (c ^ 32);
        }
    }

return String.valueOf(charArray);
        }

return str;
    }

    /**
     * Compares byteCount bytes of a from aOffset with b from bOffset. No bounds are checked here,
     * so a range past either array throws ArrayIndexOutOfBoundsException part way through, and a
     * byteCount of zero or less returns true.
     */
    public static final boolean rangeEquals(byte[] a, int aOffset, int bOffset, byte[] b, int byteCount) {
        Checks.checkNotNull("a", a);
        Checks.checkNotNull("b", b);
        for (int i = 0; i < byteCount; i++) {
            if (a[i + aOffset] != b[i + bOffset]) return false;
        }
        return true;
    }

    /**
     * OR-ing offset and count sets the sign bit if either is negative, testing both at once, and
     * arraySize - offset < count avoids the overflow offset + count could hit. Example: size 10,
     * offset 8, count 3 leaves 2 < 3 and throws; offset 10, count 0 passes.
     */
    public static final void checkOffsetAndCount(long arraySize, long offset, long count) {
        if ((offset | count) < 0 || offset > arraySize || arraySize - offset < count)
            throw new ArrayIndexOutOfBoundsException("size=" + arraySize + " offset=" + offset + " byteCount=" + count);
    }

    /**
     * Maps progress linearly so that f2 gives 1 and f1 gives 0: with f1 0.5 and f2 0, progress
     * 0.25 gives 1 - 0.5 = 0.5. Equal f1 and f2 divide by zero and give infinity or NaN rather
     * than an exception.
     */
    public static float reverseProgress(float progress, float f1, float f2) {
        return 1.0f - ((progress - f2) / (f1 - f2));
    }

    /**
     * Only a plain color drawable, or from API 29 a ColorStateListDrawable, yields a list; any
     * other drawable, including null, gives null.
     */
    public static ColorStateList getColorStateList(Drawable drawable) {
        if (drawable instanceof ColorDrawable) {
            return ColorStateList.valueOf(((ColorDrawable) drawable).getColor());
        }
        if (Build.VERSION.SDK_INT >= 29 && drawable instanceof ColorStateListDrawable) {
            return ((ColorStateListDrawable) drawable).getColorStateList();
        }
        return null;
    }

    /**
     * Bounds are inclusive and min is tested first: clampFloat(1.5f, 0f, 1f) gives 1f,
     * clampFloat(-2f, 0f, 1f) gives 0f.
     */
    public static float clampFloat(float value, float min, float max) {
        return value < min ? min : (value > max ? max : value);
    }

    public static int clampInt(int value, int min, int max) {
        return value < min ? min : (value > max ? max : value);
    }

    /**
     * These three carousel hooks are the only instance members; everything else is static and
     * needs no instance.
     */
    public abstract ItemInfo getItemInfo(CarouselLayoutManager layoutManager, View view);

    public abstract boolean isSupportedPosition(CarouselLayoutManager layoutManager, int i);

    public abstract void applyCarouselOffset(float f, float f2, OffsetTarget target);

    /**
     * Accepts the resolved attribute only when it holds a decimal integer; an unset attribute, a
     * hex integer, a dimension or any other type falls back to defaultValue.
     */
    public static int getThemeInt(Context context, int attrResId, int defaultValue) {
        TypedValue resId = MaterialAttributes.resolve(context, attrResId);

        return (resId != null && resId.type == TypedValue.TYPE_INT_DEC) ? resId.data : defaultValue;
    }

    /**
     * Picks the element type by capacity: up to 256 a byte[], up to 65536 a short[], otherwise
     * int[]. highestOneBit equals its input only for powers of two, and 1073741824 is 2^30.
     * Example: 300 throws, 256 gives byte[256], 512 gives short[512].
     */
    public static Object newPowerOfTwoArray(int capacity) {
        if (capacity < 2 || capacity > 1073741824 || Integer.highestOneBit(capacity) != capacity) {

            StringBuilder sb = new StringBuilder(52);
            sb.append("must be power of 2 between 2^1 and 2^30: ");
            sb.append(capacity);

            throw new IllegalArgumentException(sb.toString());
        }

        if (capacity <= 256) {
            return new byte[capacity];
        }

        if (capacity <= 65536) {
            return new short[capacity];
        }

        return new int[capacity];
    }

    /**
     * Null in gives null out. Only when a tint is given is the drawable mutated, so a tint mode
     * set on it does not reach other drawables sharing its constant state; the result of mutate()
     * is what is returned.
     */
    public static Drawable tintDrawable(Drawable drawable, ColorStateList tint, PorterDuff.Mode tintMode) {
        if (drawable == null) return null;

        if (tint != null) {
            drawable = drawable.mutate();

            if (tintMode != null) {
                DrawableCompat.setTintMode(drawable, tintMode);
            }
        }

        return drawable;
    }

    /**
     * True for text shaped like name(...): "path(M0 0)" with "path" matches, while "path" alone or
     * "path(x" does not.
     */
    public static boolean isFunctionCall(String str, String name) {
        return str.startsWith(name.concat("(")) && str.endsWith(")");
    }

    /**
     * Case-insensitive equality for ASCII letters only. Differing chars are ORed with 0x20 and
     * reduced by 97, so A-Z and a-z both map to 0-25; any other char lands at 26 or above, or
     * wraps to a large value because char is unsigned. The range test matters: '@' and '`' both
     * map to 65535, so without it "@" would equal "`".
     */
    public static boolean equalsIgnoreCaseAscii(String a, String b) {
        int lenA = a.length();

        if (a == b) {
            return true;
        }

        if (lenA != b.length()) {
            return false;
        }

        for (int i = 0; i < lenA; i++) {
            char charA = a.charAt(i);
            char charB = b.charAt(i);

            if (charA == charB) {
                continue;
            }

            char lowerA = (char) ((charA | 0x20) - 97);
            char lowerB = (char) ((charB | 0x20) - 97);

            if (lowerA >= 26 || lowerA != lowerB) {
                return false;
            }
        }

        return true;
    }

    /**
     * Resolves a motion easing from a theme attribute. An unresolvable attribute gives
     * defaultInterpolator, and a resolved value must be a string. "cubic-bezier(a,b,c,d)" becomes
     * a path interpolator from four control points in [0, 1], "path(...)" is parsed as path data,
     * and any other string is loaded as an interpolator resource through its resourceId.
     */
    public static TimeInterpolator resolveMotionEasing(Context context, int easingAttrId,
                                                       Interpolator defaultInterpolator) {
        TypedValue easing = new TypedValue();

        if (!context.getTheme().resolveAttribute(easingAttrId, easing, true)) {
            return defaultInterpolator;
        }

        if (easing.type != TypedValue.TYPE_STRING) {
            throw new IllegalArgumentException(
                    "Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing"
                            + "*Interpolator attributes or a string for ?attr/motionEasing* attributes.");
        }

        String easingStr = String.valueOf(easing.string);

        if (isFunctionCall(easingStr, "cubic-bezier") || isFunctionCall(easingStr, "path")) {
            if (isFunctionCall(easingStr, "cubic-bezier")) {
                // 13 is the length of "cubic-bezier(" and the closing ")" is dropped, so
                // "cubic-bezier(0.4,0,0.2,1)" splits into 0.4, 0, 0.2 and 1.
                String[] controlPoints = easingStr.substring(13, easingStr.length() - 1).split(",");

                if (controlPoints.length != 4) {
                    throw new IllegalArgumentException(
                            "Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: "
                                    + controlPoints.length);
                }

                return PathInterpolatorCompat.create(
                        parseControlPoint(controlPoints, 0),
                        parseControlPoint(controlPoints, 1),
                        parseControlPoint(controlPoints, 2),
                        parseControlPoint(controlPoints, 3)
                );

            } else if (isFunctionCall(easingStr, "path")) {
                // 5 skips "path(" and the closing parenthesis is removed before parsing.
                return PathInterpolatorCompat.create(
                        PathParser.createPathFromPathData(easingStr.substring(5, easingStr.length() - 1))
                );
            } else {
                throw new IllegalArgumentException("Invalid motion easing type: ".concat(easingStr));
            }
        }

        return AnimationUtils.loadInterpolator(context, easing.resourceId);
    }

    /**
     * Fills %s placeholders with arguments, turning null into "null" and a toString that throws
     * into a logged "<Class@hexHash threw ExceptionClass>" instead of propagating. Placeholders
     * are filled in order; unmatched "%s" stay literal and extra arguments are appended in
     * brackets. Example: ("x=%s", 1, 2) gives "x=1 [2]", and ("%s and %s", 1) gives "1 and %s".
     * The caller's args array is overwritten with the strings.
     */
    public static String formatMessage(String template, Object... args) {
        // 1. SANITIZE ARGS: Convert all objects to Strings before processing.
        // This prevents exceptions and ensures we are working with only strings from here on.
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg == null) {
                arg = "null";
            } else {
                try {
                    arg = arg.toString();
                } catch (Exception e) {
                    String className = arg.getClass().getName();
                    String hexHashCode = Integer.toHexString(System.identityHashCode(arg));
                    String errorMessage = new StringBuilder(className.length() + 1 + String.valueOf(hexHashCode).length())
                            .append(className)
                            .append('@')
                            .append(hexHashCode).toString();

                    Logger.getLogger("com.google.common.base.Strings").log(Level.WARNING,
                            "Exception during lenientFormat for ".concat(String.valueOf(errorMessage)), e);
                    String exceptionName = e.getClass().getName();
                    arg = new StringBuilder(9 + String.valueOf(errorMessage).length() + exceptionName.length())
                            .append("<")
                            .append(errorMessage)
                            .append(" threw ")
                            .append(exceptionName)
                            .append(">").toString();
                }
            }
            args[i] = arg; // Store the sanitized string back in the array
        }

        // Reserves 16 chars per argument; the builder grows if that is too few.
        StringBuilder sb = new StringBuilder(template.length() + (16 * args.length));
        int templateStart = 0;
        int placeholderIndex;

        // Replace placeholders safely.
        for (placeholderIndex = 0; placeholderIndex < args.length; placeholderIndex++) {
            int placeholderStart = template.indexOf("%s", templateStart);
            if (placeholderStart == -1) {
                break;
            }
            sb.append(template, templateStart, placeholderStart);
            sb.append(args[placeholderIndex]); // Append the already sanitized string
            templateStart = placeholderStart + 2; // Move past "%s"
        }
        sb.append(template, templateStart, template.length());

        // Handle any remaining arguments by appending them in a safe, sanitized format.
        if (placeholderIndex < args.length) {
            sb.append(" [");
            sb.append(args[placeholderIndex]); // Append the already sanitized string
            for (int i = placeholderIndex + 1; i < args.length; i++) {
                sb.append(", ");
                sb.append(args[i]); // Append the already sanitized string
            }
            sb.append(']');
        }

        return sb.toString();
    }

    /**
     * Rejects values outside the inclusive range [0, 1]; non-numeric text throws
     * NumberFormatException from parseFloat instead.
     */
    public static float parseControlPoint(String[] controlPoints, int index) {
        float controlPoint = Float.parseFloat(controlPoints[index]);
        if (controlPoint < 0.0f || controlPoint > 1.0f) {
            throw new IllegalArgumentException(
                    "Motion easing control point value must be between 0 and 1; instead got: " + controlPoint);
        }
        return controlPoint;
    }


    public static String getResourceName(Context context, int id) {
        try {
            // -1 skips the lookup entirely, and a failed lookup falls back to "?" + id.
            return id != -1 ? context.getResources().getResourceEntryName(id) : "UNKNOWN";
        } catch (Exception e) {
            return "?" + id;
        }
    }

    /**
     * Draws lower on top of first, centered, sizing only lower's layer. A null on either side
     * returns the other unchanged. A width or height of -1 comes from lower's intrinsic size, then
     * first's if lower has none. A size larger than first in either direction is shrunk to fit
     * inside first while keeping the requested ratio: first 100x50 with lower 200x200 gives ratio
     * 1 against 2, so height becomes 50 and width 50.
     */
    public static Drawable layerWithSize(Drawable first, Drawable lower, int width, int height) {
        if (first == null) {
            return lower;
        } else if (lower == null) {
            return first;
        } else {
            if (width == -1) {
                width = lower.getIntrinsicWidth();
                if (width == -1) {
                    width = first.getIntrinsicWidth();
                }
            }

            if (height == -1) {
                height = lower.getIntrinsicHeight();
                if (height == -1) {
                    height = first.getIntrinsicHeight();
                }
            }

            if (width > first.getIntrinsicWidth() || height > first.getIntrinsicHeight()) {
                float inputRatio = (float) width / height;
                float toScaleRatio = first.getIntrinsicWidth() / (float) first.getIntrinsicHeight();
                if (inputRatio >= toScaleRatio) {
                    width = first.getIntrinsicWidth();
                    height = (int) (width / inputRatio);
                } else {
                    height = first.getIntrinsicHeight();
                    width = (int) (height * inputRatio);
                }
            }

            LayerDrawable layers = new LayerDrawable(new Drawable[]{first, lower});
            // Layer 1 is lower; first keeps no explicit size and fills the drawable's bounds.
            layers.setLayerSize(1, width, height);
            layers.setLayerGravity(1, Gravity.CENTER);

            return layers;
        }
    }

    /**
     * Converts a single-bit flag to its bit position, 1 to 0 up through 256 to 8, so 16 gives 4.
     * Zero, combined bits such as 3, and values above 256 throw.
     */
    public static int bitToIndex(int integerOutputType) {
        switch (integerOutputType) {
            case 1 -> {
                return 0;
            }
            case 2 -> {
                return 1;
            }
            case 4 -> {
                return 2;
            }
            case 8 -> {
                return 3;
            }
            case 16 -> {
                return 4;
            }
            case 32 -> {
                return 5;
            }
            case 64 -> {
                return 6;
            }
            case 128 -> {
                return 7;
            }
            case 256 -> {
                return 8;
            }
            default ->
                    throw new IllegalArgumentException("type needs to be >= FIRST and <= LAST, type=" + integerOutputType);
        }
    }

    /**
     * Returns true if the Characteristics has a FLASH_INFO_AVAILABLE key, and the key is true, and
     * returns false otherwise.
     */
    public static boolean hasFlashAvailable(CameraInfoSource provider) {
        Boolean flashAvailable;
        try {
            CameraCharacteristics.Key<Boolean> key = CameraCharacteristics.FLASH_INFO_AVAILABLE;
            // Every kind takes the default branch and reads the key through provider.lookup.
            switch (provider.kind) {
                default:
                    flashAvailable = (Boolean) provider.lookup.get(key);
                    break;
            }
        } catch (BufferUnderflowException e) {
            // The device quirk only chooses between a warning and an error log; either way the
            // exception is absorbed and flash is reported unavailable.
            if (DeviceQuirks.get(FlashAvailabilityBufferUnderflowQuirk.class) != null) {
                KotlinUtils.logWarning("FlashAvailability",
                        String.format(
                                "Device is known to throw an exception while checking flash availability. Flash is not"
                                        + " available. [Manufacturer: %s, Model: %s, API Level: %d].",
                                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT));
            } else {
                KotlinUtils.logError("FlashAvailability",
                        String.format(
                                "Exception thrown while checking for flash availability on device not known to throw exceptions"
                                        + " during this check. Please file an issue at"
                                        + " https://issuetracker.google.com/issues/new?component=618491&template=1257717"
                                        + " with this error message"
                                        + " [Manufacturer: %s, Model: %s, API Level: %d].\nFlash is not available.",
                                Build.MANUFACTURER, Build.MODEL, Build.VERSION.SDK_INT), e);
            }
            flashAvailable = Boolean.FALSE;
        }
        // An absent key is logged but, like false, reported as unavailable.
        if (flashAvailable == null) {
            KotlinUtils.logInfo("FlashAvailability",
                    "Characteristics did not contain key FLASH_INFO_AVAILABLE. Flash is not available.");
        }
        return flashAvailable != null && flashAvailable;
    }


    /**
     * Returns a state set containing android.R.attr.state_checked without changing the input.
     * Scanning stops at the first entry that is either state_checked, returning the same array, or
     * 0, which is treated as a free slot and filled in a clone; with neither, a copy one longer
     * gets it at the end. Example: {a, 0, 0} becomes {a, checked, 0} and {a} becomes {a, checked}.
     */
    public static int[] withCheckedState(int[] stateSet) {
        for (int i = 0; i < stateSet.length; i++) {
            int state = stateSet[i];
            if (state == android.R.attr.state_checked) {
                return stateSet;
            }
            if (state == 0) {
                int[] newSet = stateSet.clone();
                newSet[i] = android.R.attr.state_checked;
                return newSet;
            }
        }
        int[] newSet = Arrays.copyOf(stateSet, stateSet.length + 1);
        newSet[stateSet.length] = android.R.attr.state_checked;
        return newSet;
    }

    /**
     * An attribute missing from the XML, or a failed inflation, yields the empty default
     * ComplexColor(null, 0, null), and inline color values skip inflation.
     */
    public static ComplexColor loadComplexColor(
            TypedArray a, XmlPullParser parser, Resources.Theme theme, String name, int index) {
        if (hasAttribute(parser, name)) {
            TypedValue value = new TypedValue();
            a.getValue(index, value);
            int type = value.type;
            // A value typed as a color int is used straight from data with no inflation.
            if (type >= TypedValue.TYPE_FIRST_COLOR_INT && type <= TypedValue.TYPE_LAST_COLOR_INT) {
                // Handle inline color definition.
                return new ComplexColor(null, value.data, null);
            }
            Resources res = a.getResources();
            // 0 when no resource id is attached to the value.
            int resourceId = a.getResourceId(index, 0);
            ComplexColor complexColor = null;
            try {
                complexColor = ComplexColor.inflate(res, resourceId, theme);
            } catch (Exception e) {
                Log.e("ComplexColorCompat", "Failed to inflate ComplexColor.", e);
            }
            if (complexColor != null) {
                return complexColor;
            }
        }
        return new ComplexColor(null, 0, null);
    }

    /**
     * Only attributes in the android namespace count; an app-namespace attribute of the same name
     * is not seen.
     */
    public static boolean hasAttribute(XmlPullParser parser, String name) {
        return parser.getAttributeValue(
                "http://schemas.android.com/apk/res/android", name)
                != null;
    }
}
