package app.ui.tabs;

/**
 * One tab of the main page: its title, a count shown beside it when above 0, and its icon.
 */
public class TabItem {
    private final String title;
    private final int count;
    private final int icon;

    public TabItem(String title, int count, int icon) {
        this.title = title;
        this.count = count;
        this.icon = icon;
    }

    public String getTitle() {
        return title;
    }

    public int getCount() {
        return count;
    }

    public int getIcon() {
        return icon;
    }
}
