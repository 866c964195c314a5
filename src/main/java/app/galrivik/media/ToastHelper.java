package app.galrivik.media;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.StringRes;

/**
 * Builds the app's toasts; the caller shows them.
 */
public class ToastHelper {
    public static Toast fromResource(Context context, @StringRes int resId, int duration) {
        return Toast.makeText(context, resId, duration);
    }

    public static Toast fromText(Context context, CharSequence text, int duration) {
        return Toast.makeText(context, text, duration);
    }
}
