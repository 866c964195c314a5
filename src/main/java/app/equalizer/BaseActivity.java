/*
 * Keeps its own ordered list of pushed BaseFragments next to the support FragmentManager back
 * stack, so pages can be added, found by screen name and removed. addFragment adds a page to the
 * list container with a back-stack entry and appends it to the list; removeFragment takes it out
 * of the list and pops the back stack. A visible flag, set in onResume and cleared in onPause,
 * controls whether removal happens. The title and menu methods do nothing here, and
 * onFragmentsChanged is a hook for subclasses.
 */
package app.equalizer;

import android.app.Activity;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenmedor.galrivik.R;

import java.util.ArrayList;

import holder.FragmentHolder;

public abstract class BaseActivity extends AppCompatActivity implements FragmentHolder
{
    /**
     * True only between onResume and onPause.
     */
    private boolean visible = false;
    /**
     * The newest page is last, and every access is synchronized on the list itself.
     */
    private final ArrayList<BaseFragment> fragments = new ArrayList<>();

    public BaseActivity()
    {

    }

    @Override
    public void removeFragment(BaseFragment fragment)
    {
        if(fragment==null)
            return;

        // While paused, the call returns at once: the list and back stack are left unchanged and
        // onFragmentsChanged is not called.
        if (!visible)
        {
            Log.e("Galrivik_BMA","window is not visible yet. Removing later");
            return;
        }

        boolean validFragment = false;
        synchronized (fragments)
        {
            // A page matches by screen name through isSameFragment, so any listed page with the
            // same name counts as valid.
            for (BaseFragment fragItr : fragments)
            {
                if (fragItr.isSameFragment(fragment))
                {
                    validFragment = true;
                    break;
                }
            }
        }

        if(validFragment)
        {
            synchronized (fragments)
            {
                // List removal uses Fragment.equals, which is identity, so only this exact
                // instance leaves the list.
                fragments.remove(fragment);
            }

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            transaction.setCustomAnimations(fragment.getPageAnimation(1), fragment.getPageAnimation(2), fragment.getPageAnimation(3), fragment.getPageAnimation(4));
            transaction.remove(fragment);

            // This pops the newest back-stack entry asynchronously; each addFragment pushed
            // exactly one entry.
            manager.popBackStack();
        }

        onFragmentsChanged();
    }

    @Override
    public void setMenuItemEnabled(int menuId, boolean enabled)
    {
    }

    public int getFragmentCount()
    {
        synchronized (fragments)
        {
            return fragments.size();
        }
    }

    @Override
    public void addFragment(BaseFragment newPage)
    {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        // The first page appears without custom animations, and every later page uses its own
        // getPageAnimation values.
        if (getFragmentCount() > 0)
            transaction.setCustomAnimations(newPage.getPageAnimation(1),newPage.getPageAnimation(2),newPage.getPageAnimation(3),newPage.getPageAnimation(4));

        // The screen name doubles as the fragment tag.
        transaction.add(R.id.listContainer, newPage, newPage.getScreenName());
        transaction.show(newPage);
        transaction.addToBackStack(null);

        // commit is asynchronous, so the page is listed here before the fragment manager has
        // attached it.
        transaction.commit();

        synchronized (fragments)
        {
            fragments.add(newPage);
        }

        onFragmentsChanged();
    }

    protected BaseFragment getTopFragment()
    {
        synchronized (fragments)
        {
            // Returns null when no page has been pushed.
            if (fragments.size() == 0)
                return null;

            return fragments.get(fragments.size() - 1);
        }
    }

    public void onFragmentsChanged()
    {
        // override for custom behavior
    }

    @Override
    public boolean hasFragment(String fragmentId)
    {
        synchronized (fragments)
        {
            for (BaseFragment fragItr : fragments)
            {
                // equals is called on the argument, so a null fragmentId throws.
                if (fragmentId.equals(fragItr.getScreenName()))
                    return true;
            }
        }

        return false;
    }

    @Override
    public void onPause()
    {
        visible = false;
        super.onPause();
    }

    @Override
    public void onResume()
    {
        visible = true;
        super.onResume();
    }

    @Override
    public Activity getActivity()
    {
        return this;
    }

    @Override
    public boolean isVisible()
    {
        return visible;
    }

    @Override
    public void setTitle(int titleId)
    {
    }

    @Override
    public void setTitle(CharSequence title)
    {
    }

}
