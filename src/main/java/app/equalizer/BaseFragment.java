/*
 * Base class for pages hosted by a FragmentHolder activity. On attach it requires the host to
 * implement FragmentHolder and keeps a reference to it. On view creation it inflates getLayoutId,
 * calls initViews, then fetches the shared PlayerClient and registers the page's listener;
 * onDetach unregisters that listener. The player accessors wrap each client call, so a missing
 * client or a thrown exception yields a fixed default (false, 0, null or
 * PlaybackStateCompat.STATE_NONE) instead of propagating. Navigation goes through the holder:
 * pushFragment adds a page, and closeFragment removes this one on the UI thread.
 */
package app.equalizer;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.playerclient.PlayerClient;
import listener.PageHandle;
import holder.FragmentHolder;

public abstract class BaseFragment extends Fragment
{
    /**
     * Set in onAttach and null before that. getHostActivity and detachFromHolder use it without a
     * null check, so they must only run after attach.
     */
    protected FragmentHolder holder = null;
    /**
     * Assigned in onCreateView after initViews returns, so on first creation initViews sees it as
     * null.
     */
    protected PlayerClient playerClient = null;
    protected Activity hostActivity;

    /**
     * Set in onCreateView; until then findView returns null.
     */
    private View rootView = null;

    public BaseFragment()
    {

    }

    private void detachFromHolder()
    {
        holder.removeFragment(this);
    }

    public abstract String getScreenName();
    public abstract int getLayoutId();
    /**
     * This and the other player getters below return a fixed default when the client is missing or
     * the call throws, so a caller cannot tell a failure from a real false or zero.
     */
    protected boolean getRepeatMode()
    {
        if (playerClient != null)
        {
            try
            {
                return playerClient.getRepeatMode();
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","getRepeatMode exception = "+e.toString());
            }
        }

        return false;
    }

    public abstract PageHandle getClientCallback();

    protected boolean getShuffleMode()
    {
        if (playerClient != null)
        {
            try
            {
                return playerClient.getShuffleMode();
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","getShuffleMode exception = "+e.toString());
            }
        }

        return false;
    }

    protected int getSongDownloadProgress()
    {
        if (playerClient != null)
        {
            try
            {
                return playerClient.getSongDownloadProgress();
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","getSongDownloadProgress exception = "+e.toString());
            }
        }

        return 0;
    }

    protected int getSongDuration()
    {
        if (playerClient != null)
        {
            try
            {
                return playerClient.getSongDuration();
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","getSongDuration exception = "+e.toString());
            }
        }

        return 0;
    }

    protected int getSongPosition()
    {
        if (playerClient != null)
        {
            try
            {
                return playerClient.getSongPosition();
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","getSongPosition exception = "+e.toString());
            }
        }

        return 0;
    }

    public boolean isHolderVisible()
    {
        return holder!=null && holder.isVisible();
    }

    public boolean hasFragment(String fragmentId)
    {
        return holder !=null && holder.hasFragment(fragmentId);
    }

    public boolean isSameFragment(BaseFragment fragment)
    {
        // Identity here is the screen name: any two pages that report the same name compare equal,
        // and a null argument gives false.
        return fragment!=null && fragment.getScreenName().equals(getScreenName());
    }

    protected boolean isSongCreated()
    {
        if (playerClient!= null)
        {
            try
            {
                return playerClient.isSongCreated();
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","isSongCreated exception = "+e.toString());
            }
        }

        return false;
    }

    public abstract boolean handleBackPress();

    public abstract void initViews();

    public void onShow()
    {
        // override for custom behavior
    }

    public void onBroughtToTop()
    {
        // override for custom behavior
    }

    public void closeFragment()
    {
        if(holder==null)
        {
            Log.e("Galrivik_BaseFragment","MainActivity is null on fragment id = "+getScreenName());
            return;
        }

        // runOnUiThread runs the removal immediately when already on the UI thread; otherwise it
        // queues the removal.
        runOnUiThread(this::detachFromHolder);
    }

    public void runOnUiThread(Runnable action)
    {
        // With no holder, the action is dropped without running.
        if (holder != null)
            getHostActivity().runOnUiThread(action);
    }

    protected void setPlayerState(int newState)
    {
        if (playerClient != null)
        {
            try
            {
                playerClient.setPlayerState(newState);
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","setPlayerState exception = "+e.toString());
            }
        }
    }

    protected void setRepeatMode(boolean repeatMode)
    {
        if (playerClient != null)
        {
            try
            {
                playerClient.setRepeatMode(repeatMode);
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","setRepeatMode exception = "+e.toString());
            }
        }
    }

    protected void setShuffleMode(boolean shuffleMode)
    {
        if (playerClient != null)
        {
            try
            {
                playerClient.setShuffleMode(shuffleMode);
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","setShuffleMode exception = "+e.toString());
            }
        }
    }

    protected void setSongPosition(int newPosition)
    {
        if (playerClient != null)
        {
            try
            {
                playerClient.setSongPosition(newPosition);
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","setSongPosition exception = "+e.toString());
            }
        }
    }

    public void updateMediaItems(String mediaId)
    {

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Both onAttach overloads enforce the same rule: the host must implement FragmentHolder,
        // or attaching throws.
        if(!(activity instanceof FragmentHolder))
            throw new RuntimeException(activity.toString() + " must implement FragmentHolderListener");

        holder = (FragmentHolder)activity;
        this.hostActivity = activity;
    }

    @Override
    public void onAttach(Context ctx)
    {
        super.onAttach(ctx);

        if(!(ctx instanceof FragmentHolder))
            throw new RuntimeException(ctx.toString() + " must implement FragmentHolderListener");

        holder = (FragmentHolder)ctx;
        // The cast assumes the context is an Activity; a FragmentHolder context that is not an
        // Activity throws ClassCastException.
        this.hostActivity = (Activity)ctx;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(getLayoutId(), container, false);
        // initViews runs after rootView is set, so subclass findView calls inside it resolve
        // against the new layout.
        initViews();

        playerClient = PlayerClient.getInstance(getHostActivity());
        // getClientCallback is called again here for registration and again in onDetach, so it
        // must return the same listener each time for the removal to match.
        if(getClientCallback()!=null)
            playerClient.addListener(getClientCallback());

        return rootView;
    }

    @Override
    public void onDetach()
    {
        Log.d("Galrivik_BaseFragment","onDetach() called");

        if (playerClient !=null)
        {
            if(getClientCallback()!=null)
            {
                try
                {
                    Log.e("Galrivik_BaseFragment","Clients = "+playerClient.getNumberOfClients());
                    playerClient.removeListener(getClientCallback());
                }
                catch (Exception e)
                {
                    Log.e("Galrivik_BaseFragment","onDetach exception = "+e.toString());
                }
            }

            Log.d("Galrivik_BaseFragment","Unbinding service");
        }
        else
            Log.e("Galrivik_BaseFragment","service is null??");

        super.onDetach();
    }

    public void pushFragment(BaseFragment newPage)
    {
        if(holder==null)
            return;

        holder.addFragment(newPage);
    }

    /**
     * The generic return type lets callers assign without a cast; a wrong target type fails with
     * ClassCastException at the assignment.
     */
    public <T extends View> T findView(int id)
    {
        if(rootView==null)
            return null;

        return rootView.findViewById(id);
    }

    public Activity getHostActivity()
    {
        return holder.getActivity();
    }

    public abstract int getPageAnimation(int type);

    protected int getPlayerState()
    {
        if (playerClient != null)
        {
            try
            {
                return playerClient.getAudioState();
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","setSongPosition exception = "+e.toString());
            }
        }

        // STATE_NONE is the fallback for a missing client or a failing call.
        return PlaybackStateCompat.STATE_NONE;
    }

    protected MediaDescriptionCompat getCurrentMedia()
    {
        if (playerClient != null)
        {
            try
            {
                return playerClient.getCurrentMedia();
            }
            catch (Exception e)
            {
                Log.e("Galrivik_BaseFragment","getCurrentMedia exception = "+e.toString());
            }
        }

        return null;
    }

}
