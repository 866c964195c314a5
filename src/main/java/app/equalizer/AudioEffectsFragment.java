/*
 * Builds an audio-effects screen with two pages, basic effects and an equalizer, shown in a pager
 * under two tabs, plus a banner ad, a back button and a reset button. initViews wires the tabs and
 * the pager to follow each other, switches the host's menu items for this screen, and sets an
 * adapter that hands the host activity and the shared player client to each page when it is built.
 * The reset button sends one of two broadcasts, chosen by the page in view. onDestroy re-enables
 * some of the menu items and home-as-up that initViews changed, and it releases the ad view.
 */
package app.equalizer;

import android.content.Intent;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.tabs.TabLayout;
import com.zenmedor.galrivik.R;

import app.galrivik.media.GalrivikUtils;
import listener.PageHandle;

public class AudioEffectsFragment extends BaseFragment
{
    /**
     * Both stay null until initViews runs, and sendResetBroadcast returns early while either one
     * is null.
     */
    private ViewPager pager;
    private EffectsPagerAdapter pagerAdapter;
    /**
     * The view starts hidden and is shown only after an ad loads.
     */
    private AdView adView = null;

    private void onResetClicked(View view)
    {
        sendResetBroadcast();
    }

    private void onBackClicked(View view)
    {
        closeFragment();
    }

    private void sendResetBroadcast()
    {
        if(pagerAdapter==null || pager==null)
            return;

        // Page index 0 maps to the basic-effects reset action and every other index maps to the
        // equalizer one, so any page added past index 1 would also get the equalizer reset.
        if(pager.getCurrentItem()==0)
            getHostActivity().sendBroadcast(new Intent("com.zenmedor.galrivik.reset_basic_effects"));
        else
            getHostActivity().sendBroadcast(new Intent("com.zenmedor.galrivik.reset_eq_effects"));
    }

    @Override
    public String getScreenName()
    {
        // BaseActivity uses this name as the fragment tag, and isSameFragment compares pages by
        // it, so it must differ from every other screen's name.
        return "Galrivik_AudioEffects";
    }

    @Override
    public int getLayoutId()
    {
        return R.layout.activity_galrivik_effects;
    }

    @Override
    public PageHandle getClientCallback()
    {
        // With a null callback, BaseFragment registers no player listener for this screen and has
        // none to remove.
        return null;
    }

    @Override
    public boolean handleBackPress()
    {
        // closeFragment sends the removal to the UI thread through the holder.
        closeFragment();
        return true;
    }

    @Override
    public void initViews()
    {
        // findView resolves against the layout that BaseFragment inflated just before it called
        // initViews, so the reset and back buttons must exist in that layout.
        ImageView image = findView(R.id.resetBtn);
        image.setOnClickListener(this::onResetClicked);

        image = findView(R.id.backButton);
        image.setOnClickListener(this::onBackClicked);

        adView = findView(R.id.adView);
        if(adView!=null)
        {
            // Hiding the view first means the banner takes no space until onAdLoaded shows it, and
            // a failed load hides it again.
            adView.setVisibility(View.GONE);
            adView.setAdListener(new AdListener()
            {
                @Override
                public void onAdClosed()
                {
                }

                @Override
                public void onAdFailedToLoad(LoadAdError error)
                {
                    Log.e("Galrivik_AEA","onAdFailedToLoad: error = "+error);
                    adView.setVisibility(View.GONE);
                }

                @Override
                public void onAdLoaded()
                {
                    adView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAdOpened()
                {

                }
            });
        }

        // When ads are disabled, no request is made and the view stays hidden.
        if (adView!=null && GalrivikUtils.areAdsEnabled(getHostActivity()))
        {
            AdRequest request = new AdRequest.Builder().build();
            adView.loadAd(request);
        }

        // Of these items, only reset-equalizer is enabled while this screen is open.
        holder.setMenuItemEnabled(R.id.menu_add_to_playlist,false);
        holder.setMenuItemEnabled(R.id.menu_add_playlist,false);
        holder.setMenuItemEnabled(R.id.menu_search_videos,false);
        holder.setMenuItemEnabled(R.id.menu_settings,false);
        holder.setMenuItemEnabled(R.id.menu_reset_eq,true);
        holder.setMenuItemEnabled(R.id.menu_share_fb,false);
        holder.setMenuItemEnabled(R.id.menu_share_to_app,false);

        holder.setTitle(R.string.audio_effects_text);
        holder.setHomeAsUpEnabled(false);

        // Tab order must match the adapter's page order: tab 0 is basic effects and tab 1 is the
        // equalizer.
        final TabLayout tabs = findView(R.id.tab_layout);
        tabs.addTab(tabs.newTab().setText(getString(R.string.basic_audio_effects)));
        tabs.addTab(tabs.newTab().setText(getString(R.string.equalizer_text)));
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        tabs.setTabTextColors(Color.GRAY,Color.WHITE);

        pager = findView(R.id.pager);

        // The pages belong to this screen, so they go with it when it closes.
        pagerAdapter = new EffectsPagerAdapter(getChildFragmentManager());
        pager.setAdapter(pagerAdapter);
        // Swiping the pager moves the tab selection, and tapping a tab moves the pager to the same
        // index, so the two listeners keep each other in step.
        pager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabs));
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                pager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab)
            {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {

            }
        });
    }

    @Override
    public void onDestroy()
    {
        Log.d("Galrivik_AEA","onDestroy called");

        // This undoes part of the setup in initViews: search and settings come back, and
        // reset-equalizer is disabled again.
        holder.setHomeAsUpEnabled(true);
        holder.setMenuItemEnabled(R.id.menu_search_videos,true);
        holder.setMenuItemEnabled(R.id.menu_settings,true);
        holder.setMenuItemEnabled(R.id.menu_reset_eq,false);

        if (adView != null)
            adView.destroy();
        super.onDestroy();
    }

    @Override
    public int getPageAnimation(int type)
    {
        int animation;

        // Any type other than 1 to 4 yields 0, which FragmentTransaction treats as no animation.
        switch(type)
        {
            default:
                animation = 0;
                break;

            // Push and pop share the same two resources: both entering cases use one animation and
            // both exiting cases use the other.
            case 1: // 1 = enter
                animation =  R.anim.anim_slide_in_left;
                break;

            case 2: // 2 = exit
                animation =  R.anim.anim_slide_out_left;
                break;

            case 3: // 3 = pop enter
                animation =  R.anim.anim_slide_in_left;
                break;

            case 4: // 4 = pop exit
                animation =  R.anim.anim_slide_out_left;
                break;
        }

        return animation;
    }

    /**
     * Builds the two effect pages. getCount() fixes the count at 2, matching the two tabs created in
     * initViews.
     */
    public class EffectsPagerAdapter extends FragmentPagerAdapter
    {
        EffectsPagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public int getCount()
        {
            return 2;
        }

        @Override
        public Fragment getItem(int page)
        {
            // Each page gets the host activity and playerClient at the moment it is built.
            // playerClient is read at that time, and BaseFragment assigns it only after initViews
            // returns. The default branch builds a basic page with no service attached.
            switch(page)
            {
                case 0: {
                    final BasicEffectsFragment frag = new BasicEffectsFragment();
                    frag.initService(getHostActivity(),playerClient);
                    return frag;
                }
                case 1: {
                    final EqualizerFragment frag = new EqualizerFragment();
                    frag.bind(getHostActivity(),playerClient);
                    return frag;
                }
                default:
                    return new BasicEffectsFragment();
            }
        }
    }
}
