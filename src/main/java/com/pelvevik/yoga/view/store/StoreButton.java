/*
 * A button whose label follows its enabled state: it shows enabledText when enabled and
 * disabledText when not, with an optional karma icon to the left of the text. The text setters
 * keep the label in step by applying a new text only when it belongs to the current state, and
 * setEnabled picks the matching text. The icon is built once, on first demand. It is scaled to the
 * text size and given a tinted normal state and an untinted pressed state.
 */
package com.pelvevik.yoga.view.store;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.widget.Button;

import com.pelvevik.yoga.R;

public class StoreButton extends Button {

    private CharSequence enabledText = "BUY";

    private CharSequence disabledText = "UNLOCKED";

    private boolean karmaIconVisible = false;

    private Drawable karmaIcon = null;

    public StoreButton(Context context) {
        super(context);
        init();
    }

    public StoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public StoreButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Runs after the field initializers, so the default "BUY" label replaces any text set from
        // layout attributes.
        setEnabled(true); // make sure it updates the text
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Turns off the default press elevation animation and shadow on Lollipop and later.
            setStateListAnimator(null);
            setElevation(0);
        }
    }

    public CharSequence getEnabledText() {
        return enabledText;
    }

    public void setEnabledText(CharSequence enabledText) {
        this.enabledText = enabledText;
        // A text for the other state is only stored, and is applied at the next setEnabled call.
        if (isEnabled()) {
            setText(enabledText);
        }
    }

    public CharSequence getDisabledText() {
        return disabledText;
    }

    public void setDisabledText(CharSequence disabledText) {
        this.disabledText = disabledText;
        if (!isEnabled()) {
            setText(disabledText);
        }
    }

    public void setKarmaIconVisible(boolean karmaIconVisible) {
        this.karmaIconVisible = karmaIconVisible;
        if (!karmaIconVisible) {
            setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
        } else {
            // Built once and reused; a later change of text size does not rescale it.
            if (karmaIcon == null) {
                Bitmap immutableBitmap = BitmapFactory.decodeResource(
                        getResources(), R.drawable.karma_symbol_small);

                // Target height is 90% of the text size in pixels. For example, 40 px text gives
                // 36, and a 48x48 image scales to 36x36 with its aspect ratio kept.
                int s = (int) (getTextSize() * .9f);
                // Skips scaling when the size rounds to 0 or the image already has that height.
                if (s > 0 && immutableBitmap.getHeight() != s) {
                    int height = s;
                    int width = immutableBitmap.getWidth() * s
                            / immutableBitmap.getHeight();

                    immutableBitmap = Bitmap.createScaledBitmap(
                            immutableBitmap, width, height, true);
                }

                // A mutable ARGB copy is needed to draw on with a Canvas; the original stays
                // untinted for the pressed state.
                Bitmap mutableBitmap = immutableBitmap.copy(
                        Bitmap.Config.ARGB_8888, true);
                Canvas c = new Canvas(mutableBitmap);
                Paint p = new Paint();
                p.setColorFilter(new PorterDuffColorFilter(0xFF5CADDD,
                        PorterDuff.Mode.MULTIPLY));
                // Draws the copy over itself through a multiply color filter, which tints it in
                // place.
                c.drawBitmap(mutableBitmap, 0, 0, p);

                Drawable pressed = new BitmapDrawable(getResources(),
                        immutableBitmap);
                Drawable normal = new BitmapDrawable(getResources(),
                        mutableBitmap);

                StateListDrawable stateIcon = new StateListDrawable();
                // The pressed entry is added first because StateListDrawable uses the first
                // matching entry; the wildcard matches every other state.
                stateIcon.addState(new int[] { android.R.attr.state_pressed },
                        pressed);
                stateIcon.addState(StateSet.WILD_CARD, normal);

                karmaIcon = stateIcon;
            }

            // Places the icon at the start of the text, sized by its intrinsic bounds.
            setCompoundDrawablesWithIntrinsicBounds(karmaIcon, null, null, null);
        }
    }

    public boolean isKarmaIconVisible() {
        return karmaIconVisible;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // The text is swapped after the framework state changes, so the label always matches
        // isEnabled.
        super.setEnabled(enabled);
        if (enabled) {
            setText(enabledText);
        } else {
            setText(disabledText);
        }
    }
}
