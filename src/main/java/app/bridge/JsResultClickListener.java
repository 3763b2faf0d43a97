/*
 * Answers a pending WebView JavaScript dialog when one of its buttons is pressed: kind 0 confirms
 * the JsResult and every other kind cancels it.
 */
package app.bridge;

import android.content.DialogInterface;
import android.webkit.JsResult;

import kotlin.jvm.internal.Ref;

public final class JsResultClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Ref.BooleanRef answered;
    public final JsResult result;

    public JsResultClickListener(Ref.BooleanRef answered, JsResult result, int kind) {
        this.kind = kind;
        this.answered = answered;
        this.result = result;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int action = kind;
        JsResult jsResult = result;
        Ref.BooleanRef holder = answered;
        // Both branches set the shared flag before answering, so code holding the same Ref sees
        // the dialog as answered even when result is null and nothing is sent.
        switch (action) {
            case 0:
                holder.element = true;
                if (jsResult != null) {
                    jsResult.confirm();
                }
                return;
            default:
                holder.element = true;
                if (jsResult != null) {
                    jsResult.cancel();
                }
                return;
        }
    }
}
