/*
 * Shows the home screen as a horizontal pager of practice pages, one fragment per practice, plus
 * an options menu that opens the other screens and a karma dialog. The adapter switches between
 * one page per screen and three per screen, depending on how many background circles fit across
 * the display. In three-per-screen mode it adds a blank page at each end. Scrolling, configuration
 * changes and resume all feed `updateVisualPage`, which brightens the centred practice and dims
 * the rest. `onStop` saves the current item to shared preferences and drops the adapter, and
 * `onResume` rebuilds the adapter and restores that item.
 */
package com.pelvevik.yoga.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.Practice;
import com.pelvevik.yoga.model.PrecisePose;
import com.pelvevik.yoga.model.types.Side;
import com.pelvevik.yoga.util.Resources;
import com.pelvevik.yoga.view.settings.SettingsActivity;
import com.pelvevik.yoga.view.store.StoreActivity;
import com.pelvevik.yoga.view.util.ViewPagerIndicatorView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends BaseActivity {

    /**
     * Pager holding the practice pages; its adapter is removed in `onStop` and recreated in
     * `onResume`, so `getAdapter()` can be null in between.
     */
    private ViewPager pager;
    
    /**
     * Menu item ids shared by the activity menu and the toolbar menu; `onOptionsItemSelected`
     * dispatches on them whichever menu raised the click.
     */
    private static final int MENU_SETTINGS = 256;
    private static final int MENU_ABOUT = 257;
    private static final int MENU_HISTORY = 258;
    private static final int MENU_POSES = 259;
    private static final int MENU_IN_PROGRESS = 260;
    private static final int MENU_KARMA = 261;
    private static final int MENU_STORE = 262;
    
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home);

        // Title and home affordances are switched off so the bar shows only menu items.
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowHomeEnabled(false);
            bar.setDisplayHomeAsUpEnabled(false);
            bar.setHomeButtonEnabled(false);
        }
        
        final ViewPagerIndicatorView indicatorView = (ViewPagerIndicatorView) findViewById(R.id.indicator);
        PracticePagerAdapter pagerAdapter = new PracticePagerAdapter(indicatorView, getSupportFragmentManager());
        
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        indicatorView.setNumPages(pagerAdapter.getCount());
        
        // A one-element array so the anonymous listener can update the last highlighted page; it
        // starts at 0.
        final int[] selectedPage = new int[1];
        // Keeping every page alive means the alpha changes in `updateVisualPage` reach pages that
        // are off screen too.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
        
            @Override
            public void onPageSelected(int position) {
            }
        
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Rounding picks whichever page is more than half in view, e.g. position 2 with
                // offset 0.6 gives page 3, so highlighting flips mid-swipe rather than after
                // settling.
                int newPage = Math.round(position + positionOffset);
                if (selectedPage[0] != newPage) {
                    selectedPage[0] = newPage;
                    updateVisualPage(newPage);
                }
                indicatorView.setCurrentPage(newPage, true);
            }
        
            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        
        //get from shared prefs where it was when it went away
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The item saved by `onStop`; 0 on first launch.
        int pagerItem = prefs.getInt("homePagerItem", 0);
        pager.setCurrentItem(pagerItem, false);
        indicatorView.setCurrentPage(pagerItem, false);
        updateVisualPage(pagerItem);
        
        // Applies the orientation-dependent layout at creation, which may also switch the adapter
        // to three pages per screen.
        onConfigurationChanged(getResources().getConfiguration());
    }
    
    private void updateVisualPage(int position) {
        PagerAdapter adapter = pager.getAdapter();
        if (adapter instanceof PracticePagerAdapter) { 
            PracticePagerAdapter fv = (PracticePagerAdapter) adapter;
            
            // In three-per-screen mode the current item is the leftmost visible page, so the
            // bright one is the next position, which `getItem` maps back to the practice at the
            // current item's index.
            if (fv.itemsPerPage > 1) {
                position++;
            }
            
            // Position i here is an adapter position and `getItem` maps it to a cached fragment,
            // so e.g. with three per screen and current item 0, position 1 (practice 0) gets alpha
            // 1 and the rest 0.5.
            for (int i = 0 ; i < fv.getCount(); i++) {
                PracticeFragment fragment = (PracticeFragment) fv.getItem(i);
                if (fragment != null) {
                    fragment.setAlpha(i==position ? 1f : .5f);
                }
            }
        }
    }
    
    /**
     * Static across activity instances and keyed by drawable resource id. Weak references let the
     * drawables be collected, after which `getBackground` loads them again.
     */
    private static final SparseArray<WeakReference<Drawable>> BUBBLE_CACHE = new SparseArray<WeakReference<Drawable>>();
    
    private static Drawable getBackground(Activity activity, int imageId) {
        // Without heap-allocated images the drawable comes straight from resources and the cache
        // is bypassed.
        if (!YogaBitmapLoader.ALLOCATES_IMAGES_ON_HEAP) {
            return activity.getResources().getDrawable(imageId);
        }

        WeakReference<Drawable> weak = BUBBLE_CACHE.get(imageId);
        Drawable d = null;

        if (weak != null) {
            d = weak.get();
            if (d != null) {
                return d;
            }
        }

        // Either no entry exists or the referent was cleared, so the drawable is loaded and the
        // entry replaced.
        d = YogaBitmapLoader.getDrawable(activity, imageId);
        BUBBLE_CACHE.put(imageId, new WeakReference<Drawable>(d));

        return d;
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        boolean portrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
        
        // the toolbar is shown only on phones in portrait
        boolean isToolbar = !Resources.isTablet7Inch(this) && portrait;
        View toolbar = findViewById(R.id.toolbar);
        int toolbarVisibility = isToolbar ? View.VISIBLE : View.GONE;
        // Only an actual change rebuilds the menu, because `onCreateOptionsMenu` puts items into
        // the toolbar or the action bar depending on this visibility.
        if (toolbar.getVisibility() != toolbarVisibility) {
            toolbar.setVisibility(toolbarVisibility);
            invalidateOptionsMenu();
        }
        
        if (!Resources.isTablet10Inch(this)) {
            View logoView = findViewById(R.id.logo);
            // INVISIBLE rather than GONE keeps the logo's space in the layout while hiding it in
            // landscape.
            logoView.setVisibility(portrait ? View.VISIBLE : View.INVISIBLE);
        }
        
        PagerAdapter adapter = pager.getAdapter();
        if (adapter instanceof PracticePagerAdapter) { 
            PracticePagerAdapter fv = (PracticePagerAdapter) adapter;
            fv.updateForScreenSize(pager, newConfig);            
        }
    }

    /**
     * Intrinsic size of the circle background, measured once per activity and reused by every
     * layout decision.
     */
    private Point fragmentBackgroundSize;
    
    private int getFragmentBackgroundWidth() {
        if (fragmentBackgroundSize == null) {
            Drawable d = getBackground(this, R.drawable.fv_circle);
            fragmentBackgroundSize = new Point(d.getIntrinsicWidth(), d.getIntrinsicHeight());
            // A drawable without an intrinsic width reports -1, so 420 pixels is used to keep the
            // division in `updateForScreenSize` from failing.
            if (fragmentBackgroundSize.x <= 0) {
                fragmentBackgroundSize.x = 420;
            }
        }
        return fragmentBackgroundSize.x;
    }
    
    @SuppressWarnings("deprecation")
    private int getScreenWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        return display.getWidth();
    }

    public static class PracticeFragment extends Fragment {

        /**
         * Last alpha requested; kept so a call made before the view exists still takes effect once
         * `onCreateView` runs.
         */
        private float alpha;
        private ViewGroup rootView;
        
        public void setAlpha(float alpha) {
            this.alpha = alpha;
            if (rootView != null) {
                // Fades over 150 ms instead of jumping when the highlighted page changes.
                ViewCompat.animate(rootView).setDuration(150L).alpha(alpha).start();
            }
        }
        
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {      
            rootView = (ViewGroup) inflater.inflate(
                    R.layout.home_practice_fragment, container, false);
            
            View background = rootView.findViewById(R.id.pose_background);
            ImageView poseImage = (ImageView) rootView.findViewById(R.id.pose_image);
            View poseImageButton = rootView.findViewById(R.id.pose_image_button);
            TextView practiceName = (TextView) rootView.findViewById(R.id.practice_name);
            TextView practiceDescription = (TextView) rootView.findViewById(R.id.practice_description);
            
            
            PoseManager poseManager = PoseManager.getInstance(getActivity());
            final Practice practice;
            
            Bundle args = getArguments();
            // Index of the practice to show; `getItem` sets it and it can be past the last
            // practice for the padding pages.
            int pageNumber = args.getInt("pageNumber");
            
            int numPractices = poseManager.getPractices().size();
            
            // Indexes outside the practice list give an empty page, which is how the two padding
            // pages in three-per-screen mode render.
            if (pageNumber >= 0 && pageNumber < numPractices) {
                practice = poseManager.getPractices().get(pageNumber);
                PrecisePose pose;
                
                //pick the pose shown for each practice
                switch (pageNumber) {
                case 1:
                    pose = new PrecisePose(poseManager.getPose("Triangle Forward"), Side.LEFT);
                    break;
                case 2:
                    pose = new PrecisePose(poseManager.getPose("Feathered Peacock"), Side.LEFT);
                    break;
                case 3:
                    pose = new PrecisePose(poseManager.getPose("Mountain Arms Up"), Side.LEFT);
                    break;
                case 4:
                    pose = new PrecisePose(poseManager.getPose("Chair"), Side.LEFT);
                    break;
                default:
                    pose = new PrecisePose(poseManager.getPose("Warrior II"), Side.RIGHT);
                    break;
                }
                
                practiceName.setText(PoseManager.getLocalizedNameIdForPractice(getActivity(), practice));
                
                String descriptionText;
                int backgroundId;
                
                // The first three pages list the three session lengths on a circle background;
                // later pages say "(various)" on the lotus background.
                if (pageNumber < 3) {
                    descriptionText = "30 min  \u2022  45 min  \u2022  60 min";
                    backgroundId = R.drawable.fv_circle;
                } else {
                    descriptionText = "(various)";
                    backgroundId = R.drawable.fv_lotus;
                }
                
                practiceDescription.setText(descriptionText);
                
                background.setBackgroundDrawable(getBackground(getActivity(), backgroundId));
                
                YogaBitmapLoader.setImage(getActivity(), poseImage, pose.getPoseImageId(getActivity()));
                
                poseImageButton.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (practice != null) {
                            Intent intent = new Intent(getActivity(), PracticeOptionsActivity.class);
                            intent.putExtra("practiceName", practice.getName());
                            startActivity(intent);
                            // On releases before Honeycomb the home screen is finished when a
                            // practice is opened.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                                getActivity().finish();
                            }
                        }
                    }
                });
                
                // Reapplies any alpha set before the view was created.
                setAlpha(this.alpha);
            } else {
                background.setBackgroundResource(0);
                poseImage.setImageResource(0);
                poseImage.setOnClickListener(null);
                practiceName.setText("");
                practiceDescription.setText("");
            }
            
            return rootView;
        }
    }
    
    private class PracticePagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Fragment cache indexed by practice index, not pager position; grown with nulls and
         * filled lazily by `getItem`.
         */
        final List<PracticeFragment> items = new ArrayList<PracticeFragment>();
        /**
         * Either 1 or 3, chosen in `updateForScreenSize`; it drives the page count, page width and
         * position mapping.
         */
        int itemsPerPage;
        
        public PracticePagerAdapter(View indicatorView, FragmentManager fm) {
            super(fm);
            itemsPerPage = 1;
            this.indicatorView = indicatorView;
        }
        
        @Override
        public Fragment getItem(int i) {
            
            // Shifts positions left by one for the leading blank page; position 0 wraps to index
            // count+1. E.g. with 5 practices (count 7), position 0 maps to 6 and position 6 to 5,
            // both blank.
            if (itemsPerPage > 1)  {
                i--;
                if (i < 0) {
                    i = getCount() - 1;
                }
            }
            
            // Pads the cache so `set` and `get` below stay in range for any index.
            while (i >= items.size()) {
                items.add(null);
            }
                    
            PracticeFragment fragment = items.get(i);
            if (fragment == null) {
                Bundle args = new Bundle();
                args.putInt("pageNumber", i);
                fragment = new PracticeFragment();
                fragment.setArguments(args);
                items.set(i, fragment);
            }
            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A page restored from saved state takes the place, and the alpha, of the one getItem cached.
            PracticeFragment cached = (PracticeFragment) getItem(position);
            PracticeFragment fragment = (PracticeFragment) super.instantiateItem(container, position);
            if (fragment != cached) {
                items.set(items.indexOf(cached), fragment);
                fragment.setAlpha(cached.alpha);
            }
            return fragment;
        }

        /**
         * Cached practice count; a count of 0 is not cached, so the list is queried again on the
         * next call.
         */
        int count = 0;
        @Override
        public int getCount() {
            if (count == 0) {
                PoseManager poseManager = PoseManager.getInstance(getApplicationContext());
                count = poseManager.getPractices().size();
            }
            // Two extra blank positions frame the list so the first and last practices can sit in
            // the centre slot.
            return itemsPerPage > 1 ? count + 2 : count;
        }
        
        @Override
        public float getPageWidth(int position) {
            // With three per screen each page takes a third of the pager width.
            return 1f/itemsPerPage;
        }
        
        final View indicatorView;
        
        public void updateForScreenSize(ViewPager pager, Configuration newConfig) {            
            int width = getScreenWidth();
            int bgWidth = getFragmentBackgroundWidth();
            // E.g. 1280 px across with a 420 px circle fits 3, giving three per screen; 800 px
            // fits 1, giving one.
            int backgroundsThatFit = width/bgWidth;
            
            // three items per page when three backgrounds fit, otherwise one
            int newItemsPerPage = backgroundsThatFit >= 3 ? 3 : 1;
            
            int bottomPadding = 0;
            
            if (indicatorView != null) {
                // The page indicator only appears in one-per-screen mode; in landscape it also
                // gets 16 dp of padding below the pages.
                indicatorView.setVisibility(newItemsPerPage == 1 ? View.VISIBLE : View.GONE);
                if (indicatorView.getVisibility() == View.VISIBLE && newConfig != null && newConfig.orientation != Configuration.ORIENTATION_PORTRAIT) {
                    bottomPadding = (int) Resources.convertDpToPx(HomeActivity.this, 16);
                }
            }
            
            pager.setPadding(0, 0, 0, bottomPadding);
            
            // Resetting the adapter makes the pager rebuild with the new count and widths. The
            // current item equals the highlighted practice's index in both modes, so clamping it
            // keeps the same practice centred, e.g. item 4 of 5 practices stays practice 4.
            if (itemsPerPage != newItemsPerPage) {
                itemsPerPage = newItemsPerPage;
                int oldPage = pager.getCurrentItem();
                pager.setAdapter(this);
                pager.setCurrentItem(Math.min(oldPage, getCount() - 1), false);
                updateVisualPage(pager.getCurrentItem());
            }
        }
    }
    
    @Override
    public void onStop() {
        super.onStop();
        
        //save the current item
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        // Saved before the adapter is dropped, because `getCurrentItem` loses its meaning without
        // one.
        editor.putInt("homePagerItem", pager.getCurrentItem());
        editor.apply();
        
        // Dropping the adapter is how `onResume` knows to rebuild the pages.
        pager.setAdapter(null);
    }
    
    @Override
    public void onResume() {
        super.onResume();

        // After `onCreate` the adapter is still set, so this only runs when returning from a stop.
        if (pager.getAdapter() == null) {
            //get from shared prefs where it was when it went away
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            int pagerItem = prefs.getInt("homePagerItem", 0);
            
            // The new adapter starts at one page per screen, so the saved item is set first and
            // `updateForScreenSize` then switches mode and clamps it if needed.
            PracticePagerAdapter adapter = new PracticePagerAdapter(findViewById(R.id.indicator), getSupportFragmentManager());
            pager.setAdapter(adapter);
            
            pager.setCurrentItem(pagerItem, false);
            updateVisualPage(pagerItem);
    
            adapter.updateForScreenSize(pager, getResources().getConfiguration());
        }
        
        // Refreshes the menu so the in-progress item follows the current session state.
        invalidateOptionsMenu();
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        PoseManager poseManager = PoseManager.getInstance(this);
        boolean hasSession = poseManager.hasSession();
        // This item is always added to the activity menu, never the toolbar menu, so it is found
        // here whenever the menu exists.
        MenuItem item = menu.findItem(MENU_IN_PROGRESS);
        item.setVisible(hasSession);
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        
        Menu overflowMenu;
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        
        // With the toolbar showing, settings, history, karma and about go on the toolbar instead.
        // Its menu is cleared first because this method runs again after every
        // `invalidateOptionsMenu`, and toolbar clicks are routed to `onOptionsItemSelected`.
        if (toolbar.getVisibility() == View.VISIBLE)  {
            overflowMenu = toolbar.getMenu();
            overflowMenu.clear();
            toolbar.setOnMenuItemClickListener(
                    new Toolbar.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            return onOptionsItemSelected(item);
                        }
                    });
        } else {
            overflowMenu = menu;
        }

        // In progress, store and poses always go to the activity menu whatever the toolbar state.
        MenuItem inProgressItem = menu.add(0, MENU_IN_PROGRESS, 0, R.string.in_progress);
        
        MenuItem storeItem = menu.add(0, MENU_STORE, 0, R.string.store);
        
        MenuItem posesItem = menu.add(0, MENU_POSES, 0, R.string.poses);
        
        MenuItem settingsItem = overflowMenu.add(0, MENU_SETTINGS, 0, R.string.settings);
        MenuItem historyItem = overflowMenu.add(0, MENU_HISTORY, 0, R.string.history);
        MenuItem karmaItem = overflowMenu.add(0, MENU_KARMA, 0, R.string.karma);
        MenuItem aboutItem = overflowMenu.add(0, MENU_ABOUT, 0, R.string.about);
        
        MenuItemCompat.setShowAsAction(inProgressItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(posesItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(storeItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(settingsItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(historyItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(karmaItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        MenuItemCompat.setShowAsAction(aboutItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        
        settingsItem.setIcon(R.drawable.ui_settingsbutton);
        historyItem.setIcon(R.drawable.ui_historybutton);
        karmaItem.setIcon(R.drawable.ui_karmabutton);
        aboutItem.setIcon(R.drawable.ui_infobutton);
        
        
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        
        // Only the in-progress action finishes the home screen, with a fade-in transition.
        boolean close = false;
        Intent intent = null;
        switch (item.getItemId()) {
        case MENU_ABOUT:
            intent = new Intent(this, AboutActivity.class);
            break;
        case MENU_HISTORY:
            intent = new Intent(this, HistoryActivity.class);
            break;
        case MENU_POSES:
            intent = new Intent(this, PoseDictionaryActivity.class);
            break;
        case MENU_SETTINGS:
            intent = new Intent(this, SettingsActivity.class);
            break;
        case MENU_IN_PROGRESS:
            intent = new Intent(this, TransitionActivity.TO_YOGA.class);
            close = true;
            break;
        case MENU_KARMA:
            // The karma dialog creates no intent, so `handled` stays false for it.
            showKarmaPopup();
            break;
        case MENU_STORE:
            intent = new Intent(this, StoreActivity.class);
            break;
        }
        if (intent != null) {
            startActivity(intent);
            if (close) {
                finish();
                overridePendingTransition(android.R.anim.fade_in, R.anim.no_anim);
            }
            handled = true;
        }
        // Ids not listed above return false.
        return handled;
    }

    private void showKarmaPopup() {
        FragmentManager fm = getSupportFragmentManager();
        KarmaDialog newFragment = new KarmaDialog();
        newFragment.show(fm, "karma_popup");
    }
    
    /**
     * Shows the current karma points in a title-less dialog that closes on a tap inside or outside
     * it.
     */
    public static class KarmaDialog extends DialogFragment {

       @Override
       public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.karma, container);
        TextView valueText = (TextView) view.findViewById(R.id.karma_value);
        
        valueText.setText(Integer.toString(PoseManager.getInstance(getActivity()).getKarmaPoints()));
        
        // `getDialog()` is the dialog created because `showKarmaPopup` shows this fragment as a
        // dialog.
        final Dialog dialog = getDialog();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.cancel();
            }
        });
        
        return view;
        }

    }
}
