package app.ui.tabs;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenmedor.galrivik.R;

import java.util.List;

/**
 * The row of tabs on the main page. The first tab starts selected; a tap selects a tab, marks it
 * and reports its position.
 */
public class TabsAdapter extends RecyclerView.Adapter<TabsAdapter.TabHolder> {

    public interface OnTabSelectedListener {
        void onTabSelected(int position);
    }

    private final Activity activity;
    private final List<TabItem> tabs;
    private final OnTabSelectedListener listener;
    private int selected = 0;

    public TabsAdapter(Activity activity, List<TabItem> tabs, OnTabSelectedListener listener) {
        this.activity = activity;
        this.tabs = tabs;
        this.listener = listener;
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(activity).inflate(R.layout.tab_item, parent, false);
        return new TabHolder(view);
    }

    @Override
    public void onBindViewHolder(TabHolder holder, int position) {
        TabItem tab = tabs.get(position);
        holder.title.setText(tab.getCount() > 0 ? tab.getTitle() + " (" + tab.getCount() + ")" : tab.getTitle());
        holder.icon.setImageResource(tab.getIcon());
        holder.itemView.setSelected(position == selected);
        holder.title.setTextColor(activity.getResources().getColor(position == selected ? R.color.tab_selected_color : R.color.tab_normal_color));
    }

    @Override
    public int getItemCount() {
        return tabs.size();
    }

    private void select(int position) {
        if (position == RecyclerView.NO_POSITION)
            return;
        int old = selected;
        selected = position;
        notifyItemChanged(old);
        notifyItemChanged(position);
        listener.onTabSelected(position);
    }

    class TabHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;

        TabHolder(View view) {
            super(view);
            icon = view.findViewById(R.id.tabIcon);
            title = view.findViewById(R.id.tabTitle);
            view.setOnClickListener(v -> select(getAdapterPosition()));
        }
    }
}
