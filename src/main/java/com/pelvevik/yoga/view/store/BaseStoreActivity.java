/*
 * Shows the user's karma point total as an always-visible action view in the options menu of every
 * store screen. onCreateOptionsMenu adds the item with a custom layout, and onPrepareOptionsMenu
 * writes the current count from PoseManager into it. refreshKarmaDisplay invalidates the menu so
 * the prepare step runs again, and onResume calls it so a balance changed elsewhere shows on
 * return.
 */
package com.pelvevik.yoga.view.store;

import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.view.BaseActivity;

public abstract class BaseStoreActivity extends BaseActivity {
    /**
     * Menu item id, used again in onPrepareOptionsMenu to find the karma item.
     */
    private static final int MENU_KARMA = 256;

    @Override
    public void onResume() {
        super.onResume();
        refreshKarmaDisplay();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // set the karma text on the menu item
        MenuItem karmaDisplay = menu.findItem(MENU_KARMA);
        // Relies on onCreateOptionsMenu having added this item and set its action view, or the
        // lookup has nothing to read.
        TextView value = ((TextView) MenuItemCompat.getActionView(karmaDisplay)
                .findViewById(R.id.karma_value));

        value.setText(Integer
                .toString(PoseManager.getInstance(this).getKarmaPoints()));

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // karma display is actually a menu item that displays the karma points
        MenuItem karmaDisplay = menu.add(Menu.NONE, MENU_KARMA, 0,
                R.string.in_progress);

        MenuItemCompat.setActionView(karmaDisplay, R.layout.store_karma);

        MenuItemCompat.setShowAsAction(karmaDisplay,
                MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    public void refreshKarmaDisplay() {
        // Makes the framework call onPrepareOptionsMenu again, which rereads the karma total.
        invalidateOptionsMenu();
    }
}
