/*
 * Hosts the store as two swipeable tabs, backgrounds and karma, under a toolbar with an up button.
 * An inner FragmentPagerAdapter builds the tabs and they are bound to a TabLayout. The background
 * grid starts the detail screen with DETAIL_REQUEST_CODE. Its result either makes every live
 * background fragment rebind its grid or jumps the pager to the karma tab.
 */
package com.pelvevik.yoga.view.store;

import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;

import com.pelvevik.yoga.R;

public class StoreActivity extends BaseStoreActivity {

    /**
     * Request code (1 << 12 = 4096) that the background grid passes when it starts the detail
     * screen; onActivityResult ignores any other code.
     */
    public static final int DETAIL_REQUEST_CODE = 1 << 12;

    /**
     * Set by the detail screen after an unlock, so the grid redraws its lock markers and grayscale
     * images.
     */
    public static final int DETAIL_RESULT_REFRESH = 1;

    /**
     * Set by the detail screen when the user agrees to get more karma points.
     */
    public static final int DETAIL_RESULT_GO_TO_KARMA_PAGE = 2;

    private ViewPager viewPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        viewPager = (ViewPager) findViewById(R.id.pager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);

        tabLayout.setTabMode(TabLayout.MODE_FIXED);

        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        StorePagerAdapter pagerAdapter = new StorePagerAdapter(
                getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setupWithViewPager(viewPager);
    }

    /**
     * Walks every fragment the support manager currently holds, because the pager adapter keeps no
     * references to the fragments it creates.
     */
    public void refreshBackgrounds() {
        FragmentManager fm = getSupportFragmentManager();
        for (Fragment fragment : fm.getFragments()) {
            if (fragment instanceof StoreBackgroundFragment) {
                ((StoreBackgroundFragment) fragment).refresh();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == DETAIL_REQUEST_CODE) {
            if (resultCode == DETAIL_RESULT_REFRESH) {
                // Refresh
                refreshBackgrounds();
            }
            if (resultCode == DETAIL_RESULT_GO_TO_KARMA_PAGE) {
                // false skips the scroll animation, so the karma tab is already showing when this
                // screen comes back.
                viewPager.setCurrentItem(
                        StorePagerAdapter.KARMA_PAGE,
                        false);
            }
        }
    }

    private class StorePagerAdapter extends FragmentPagerAdapter {
        public static final int BACKGROUND_PAGE = 0;

        public static final int KARMA_PAGE = 1;

        public StorePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            // Must match the page constants: positions 0 and 1 only.
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than BACKGROUND_PAGE yields the karma fragment, so getCount is
            // what limits the pages.
            switch (position) {
            case BACKGROUND_PAGE:
                return new StoreBackgroundFragment();
            default:
                return new StoreKarmaFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
            case BACKGROUND_PAGE:
                return getString(R.string.environments);
            default:
                return getString(R.string.karma);
            }
        }
    }
}
