package app.galrivik.media;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenmedor.galrivik.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A menu for one item: a header with the item's title and subtitle over a list of actions, each
 * with a text and an icon. The listener gets the index of the chosen action in the order it was
 * added; an optional action that is not shown still keeps its index.
 */
public class PopupMenuBuilder {

    public interface OnItemSelectedListener {
        void onItemSelected(int which);
    }

    private final Activity activity;
    private final List<int[]> items = new ArrayList<>();   // {title, icon, index}
    private String title = "";
    private String subtitle = "";
    private OnItemSelectedListener listener;
    private AlertDialog dialog;

    public PopupMenuBuilder(Activity activity) {
        this.activity = activity;
    }

    public void addItem(int titleId, int iconId) {
        addOptionalItem(titleId, iconId, true);
    }

    public void addOptionalItem(int titleId, int iconId, boolean show) {
        int index = items.size();
        items.add(show ? new int[]{titleId, iconId, index} : null);
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public void build() {
        final List<int[]> shown = new ArrayList<>();
        for (int[] item : items) {
            if (item != null)
                shown.add(item);
        }

        View header = LayoutInflater.from(activity).inflate(R.layout.popup_menu_header, null);
        ((TextView) header.findViewById(R.id.popupTitle)).setText(title);
        ((TextView) header.findViewById(R.id.popupSubtitle)).setText(subtitle);

        ArrayAdapter<int[]> adapter = new ArrayAdapter<int[]>(activity, android.R.layout.simple_list_item_1, shown) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView row = (TextView) super.getView(position, convertView, parent);
                row.setText(shown.get(position)[0]);
                row.setCompoundDrawablesWithIntrinsicBounds(shown.get(position)[1], 0, 0, 0);
                row.setCompoundDrawablePadding(24);
                return row;
            }
        };

        dialog = new AlertDialog.Builder(activity)
                .setCustomTitle(header)
                .setAdapter(adapter, (d, position) -> {
                    if (listener != null)
                        listener.onItemSelected(shown.get(position)[2]);
                })
                .create();
    }

    public void show() {
        if (dialog == null)
            build();
        dialog.show();
    }
}
