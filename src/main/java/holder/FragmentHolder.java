package holder;

import android.app.Activity;

import app.equalizer.BaseFragment;

/**
 * The activity that hosts BaseFragments: it pushes and removes them, and keeps the header (title
 * and menu items) that the shown fragment sets.
 */
public interface FragmentHolder {
    void addFragment(BaseFragment fragment);

    void removeFragment(BaseFragment fragment);

    boolean hasFragment(String fragmentId);

    Activity getActivity();

    boolean isVisible();

    void setMenuItemEnabled(int menuId, boolean enabled);

    void setMenuItemVisible(int menuId, boolean visible);

    void setTitle(int titleId);

    void setTitle(CharSequence title);

    void setHomeAsUpEnabled(boolean enabled);
}
