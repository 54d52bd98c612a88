/*
 * Shows one background at full size with its name, lock marker and a price button, and lets the
 * user spend karma points to unlock it. The background is looked up by the name passed in the
 * SCHEME extra, and updateView draws its current lock state; it runs again after an unlock.
 * attemptPurchase asks for confirmation, then charges the karma, saves through PoseManager and
 * reports DETAIL_RESULT_REFRESH. If the balance is too low, it reports
 * DETAIL_RESULT_GO_TO_KARMA_PAGE and finishes so StoreActivity can switch tabs. The shared-element
 * entry transition is held back until the first draw.
 */
package com.pelvevik.yoga.view.store;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.Background;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.util.Objects;
import com.pelvevik.yoga.util.Resources;
import com.pelvevik.yoga.view.YogaBitmapLoader;

public class StoreBackgroundDetailActivity extends BaseStoreActivity {
    /**
     * Intent extra key carrying the background's name, as set by the grid when it starts this
     * screen.
     */
    public static final String SCHEME = "com.pelvevik.yoga.background";

    /**
     * Must equal the name the grid pairs with its thumbnail, so the shared-element transition
     * links the two image views.
     */
    public static final String TRANSITION_NAME = "com.pelvevik.yoga.background.transition";

    private Background background;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.store_background_detail);

        String backgroundName = getIntent().getStringExtra(SCHEME);

        // Catches both a missing extra and an empty name; background stays null in that case.
        if (Objects.isNullOrEmpty(backgroundName)) {
            // Background not specified. Finish.
            finish();
        } else {
            background = PoseManager.getInstance(this).getBackground(
                    backgroundName);
            updateView();
        }

        // Postponed until the first pre-draw, when the image view has its bitmap and layout, so
        // the transition animates toward the real target.
        supportPostponeEnterTransition();
        final View decor = getWindow().getDecorView();
        decor.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // Removes itself first so the transition starts once, not on every later
                        // frame.
                        decor.getViewTreeObserver().removeOnPreDrawListener(
                                this);
                        supportStartPostponedEnterTransition();
                        // Returning true lets this first frame draw.
                        return true;
                    }
                });
    }

    private void updateView() {
        // Locked backgrounds are drawn in grayscale; calling this again after an unlock redraws
        // the image in color.
        boolean makeGrayscale = background.isLocked();
        String backgroundImageName = "bg_" + background.getBackgroundImageName();
        // A result of 0 means no drawable has that name, for example "bg_" plus an unknown image
        // name, so a fixed home background is used instead.
        int backgroundResId = Resources.getResourceId(this, "drawable", backgroundImageName);
        if (backgroundResId == 0) {
            backgroundResId = R.drawable.bg_l1_home;
        }
        Bitmap bitmap = YogaBitmapLoader
                .createStoreBackground(this, backgroundResId,
                        true, makeGrayscale);

        ImageView imageView = (ImageView) findViewById(R.id.thumbnail);
        ViewCompat.setTransitionName(imageView, TRANSITION_NAME);
        imageView.setImageBitmap(bitmap);
        // Tapping the image does the same as tapping the button.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPurchase();
            }
        });

        TextView nameView = (TextView) findViewById(R.id.name);
        nameView.setText(background.getName());

        findViewById(R.id.lock).setVisibility(
                background.isLocked() ? View.VISIBLE : View.INVISIBLE);

        StoreButton button = ((StoreButton) findViewById(R.id.store_button));
        button.setDisabledText("UNLOCKED");
        button.setEnabledText(Integer.toString(background.getKarmaCost()));
        // Disabling switches the button to its "UNLOCKED" text, so the cost shows only while the
        // background is locked.
        button.setEnabled(background.isLocked());
        button.setKarmaIconVisible(background.isLocked());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptPurchase();
            }

        });
    }

    private void attemptPurchase() {
        // Does nothing for a background that is already unlocked.
        if (background.isLocked()) {
            final PoseManager poseManager = PoseManager.getInstance(this);
            int karmaPoints = poseManager.getKarmaPoints();
            // Example: with 50 points and a cost of 40 the confirm dialog opens; with 30 points
            // the "Not Enough Karma" dialog opens instead.
            if (karmaPoints >= background.getKarmaCost()) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
                        this);
                dialogBuilder
                        .setTitle("Confirm use of Karma Points");
                dialogBuilder.setMessage("Do you want to unlock the "
                        + background.getName() + " environment?");
                dialogBuilder.setPositiveButton("Unlock",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // Charges, unlocks and saves before redrawing, so updateView and
                                // the karma menu read the new state.
                                poseManager.chargeKarmaPoints(background
                                        .getKarmaCost());
                                background.unlock();
                                poseManager
                                        .saveUserDefaults(StoreBackgroundDetailActivity.this);
                                updateView();
                                refreshKarmaDisplay();
                                // Tells StoreActivity to refresh its grid once this screen closes.
                                setResult(StoreActivity.DETAIL_RESULT_REFRESH);
                            }
                        });
                dialogBuilder.setNegativeButton("Cancel",
                        null /* onClickListener */);
                dialogBuilder.show();
            } else {
                AlertDialog.Builder alert = new AlertDialog.Builder(this);
                alert.setTitle("Not Enough Karma!");
                alert.setMessage("You don't have enough Karma Points to unlock this environment. Buy more Karma Points?");

                alert.setNegativeButton("No",
                        null /* onClickListener */);
                alert.setPositiveButton("Yes",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // The result is set before finish so it reaches
                                // StoreActivity.onActivityResult.
                                setResult(StoreActivity.DETAIL_RESULT_GO_TO_KARMA_PAGE);
                                finish();
                            }
                        });
                alert.show();
            }
        }
    }
}
