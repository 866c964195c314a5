/*
 * Shows a dialog that takes a stream title and link, checks them, and adds the stream to the
 * radio-streams playlist through the player client. The constructor builds the window and sends
 * both buttons to one click handler. That handler runs the same add step for either button, and
 * only afterwards checks the view id to decide whether playback should also start.
 */
package app.galrivik.media;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import app.playerclient.PlayerClient;

import com.google.android.material.textfield.TextInputEditText;
import com.zenmedor.galrivik.R;

public class AddRadioStreamDialog extends Dialog implements android.view.View.OnClickListener {
    private static final String TAG = AddRadioStreamDialog.class.getSimpleName();
    private Context context;
    private PlayerClient playbackController;

    public AddRadioStreamDialog(Context context) {
        super(context);

        this.context = context;

        // Window features must be requested before setContentView, because the platform rejects
        // feature requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_add_radio_stream);

        Window window = getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.gravity = Gravity.CENTER;
        // Clears the blur-behind flag so the screen behind the dialog is not blurred.
        wlp.flags &= ~WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
        window.setAttributes(wlp);
        // Spans the full screen width, with the height following the layout's content.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);

        Button btnAdd = findViewById(R.id.btnAdd);
        btnAdd.setOnClickListener(this);
        btnAdd = findViewById(R.id.btnAddAndPlay);
        btnAdd.setOnClickListener(this);

        // Fetched once here; if it is null, onClick logs and does nothing, leaving the dialog
        // open.
        playbackController = PlayerClient.getInstance(this.context);
    }

    @Override
    public void onClick(View view) {
        if (playbackController == null) {
            Log.e(TAG,"onClick: null service");
            return;
        }

        TextInputEditText editName = findViewById(R.id.editName);
        TextInputEditText editLink = findViewById(R.id.editLinkName);

        String title = editName.getText().toString();
        String link = editLink.getText().toString();

        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(link)
                || !link.startsWith("http")) {
            Toast.makeText(context, R.string.invalid_radio_data, Toast.LENGTH_LONG).show();
            return;
        }

        MediaDescriptionCompat.Builder builder = new MediaDescriptionCompat.Builder();
        // The link serves as both the media id and the description.
        builder.setMediaId(link);
        builder.setTitle(title);
        builder.setDescription(link);
        // The icon URI holds a fixed non-URL string rather than an image location.
        builder.setIconUri(Uri.parse("radio_stream_item"));
        Bundle extras = new Bundle();
        // Marks the item as not local media.
        extras.putBoolean("GALRIVIK_MEDIA_LOCAL_TAG", false);
        builder.setExtras(extras);

        String defaultPlaylist = context.getString(R.string.radio_streams_title);
        playbackController.addPlaylistItem(defaultPlaylist, builder.build());
        String message = String.format(context.getResources().getString(R.string.radio_was_added),
                title, defaultPlaylist);
        Toast.makeText(context,message,Toast.LENGTH_LONG).show();

        // The item is added for both buttons; only the add-and-play button also starts playback,
        // with a second description built from the same fields.
        if (view.getId() == R.id.btnAddAndPlay) {
            playbackController.playMedia(builder.build());
        }

        dismiss();
    }
}
