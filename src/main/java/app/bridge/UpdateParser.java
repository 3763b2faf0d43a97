package app.bridge;

import android.content.Context;
import android.util.Base64;

import com.velnenor.sentry.R;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import kotlin.io.ByteStreamsKt;

import org.json.JSONObject;

/**
 * Reads the update hub's reply and checks its signature.
 *
 * <p>Scheme: the reply is a JSON object whose {@code signature} field holds, in Base64, an
 * SHA256withRSA signature over the UTF-8 bytes of {@link #signedText}: the fields of
 * {@link #SIGNED_FIELDS}, in that order, each written as {@code name=<length>:<value>\n}, where the
 * value is the field read as a string ("" when absent, {@code true}/{@code false} for flags,
 * decimal for numbers) and the length counts its chars. The public key ships as the app resource
 * {@code res/raw/hub_public_key.pem} (X.509 SubjectPublicKeyInfo, PEM). With no key or a signature
 * that does not match, the reply is not verified.
 */
public final class UpdateParser {
    public static final UpdateParser INSTANCE = new UpdateParser();
    /** The app's versionCode; only a later version is offered as an update. */
    public static final int APP_VERSION_CODE = 73;
    public static final String[] SIGNED_FIELDS = {
            "needUpdate", "force", "latestVersionCode", "latestVersionName", "message", "downloadUrl",
            "announcement", "announcementId"};

    private static volatile PublicKey hubKey;

    private UpdateParser() {
    }

    /** Reads the shipped hub key once; a key that cannot be read leaves every reply unverified. */
    public static void loadKey(Context context) {
        if (hubKey != null) return;
        try (InputStream in = context.getResources().openRawResource(R.raw.hub_public_key)) {
            String pem = new String(ByteStreamsKt.readBytes(in), StandardCharsets.US_ASCII)
                    .replaceAll("-----[A-Z ]+-----", "");
            byte[] der = Base64.decode(pem, Base64.DEFAULT);
            hubKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(der));
        } catch (Exception e) {
            hubKey = null;
        }
    }

    /** The reply as a JSON object, or null when it is blank or not a JSON object. */
    public static JSONObject parseResponse(String body) {
        if (body == null || body.trim().isEmpty()) return null;
        try {
            return new JSONObject(body);
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean verifySignature(UpdateParser parser, JSONObject response) {
        return parser.verify(response);
    }

    /** The reply when it parses and its signature checks out, else null. */
    public static JSONObject parseVerified(String body) {
        JSONObject response = parseResponse(body);
        if (response == null || !verifySignature(INSTANCE, response)) return null;
        return response;
    }

    /** The offered update when its version is above the app's, else null. */
    public static OptionalUpdate parseUpdate(JSONObject response) {
        int latestVersionCode = response.optInt("latestVersionCode", 0);
        if (latestVersionCode <= APP_VERSION_CODE) return null;
        return new OptionalUpdate(latestVersionCode, response.optString("message", ""),
                response.optString("downloadUrl", ""));
    }

    public static OptionalUpdate parseOptionalUpdate(JSONObject response) {
        return parseUpdate(response);
    }

    public static String signedText(JSONObject response) {
        StringBuilder text = new StringBuilder();
        for (String name : SIGNED_FIELDS) {
            String value = response.optString(name, "");
            text.append(name).append('=').append(value.length()).append(':').append(value).append('\n');
        }
        return text.toString();
    }

    public final boolean verify(JSONObject response) {
        PublicKey key = hubKey;
        if (key == null || response == null) return false;
        try {
            byte[] signature = Base64.decode(response.optString("signature", ""), Base64.DEFAULT);
            if (signature.length == 0) return false;
            Signature verifier = Signature.getInstance("SHA256withRSA");
            verifier.initVerify(key);
            verifier.update(signedText(response).getBytes(StandardCharsets.UTF_8));
            return verifier.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }
}
