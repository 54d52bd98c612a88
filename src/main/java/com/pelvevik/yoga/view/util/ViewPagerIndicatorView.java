/*
 * Draws a row of filled white circles, one per page, centered in the view, with the dot for the
 * current page drawn larger. currentPage holds the logical page, while currentPageAnimated holds a
 * float position that a ValueAnimator moves toward it. onDraw blends each dot's radius from that
 * float, so the enlarged dot appears to slide between neighbours. Setters call invalidate only
 * when a value actually changes.
 */
package com.pelvevik.yoga.view.util;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.pelvevik.yoga.R;

public class ViewPagerIndicatorView extends View {
	private final Paint paintFill;
	private int numPages;
	private int currentPage;
	/**
	 * Float position used only for drawing; it equals currentPage unless an animation is in
	 * progress.
	 */
	private float currentPageAnimated;
	private ValueAnimator animator;

	public ViewPagerIndicatorView(Context context) { super(context); init(); }

	public ViewPagerIndicatorView(Context context, AttributeSet attrs) { super(context, attrs); init(); }

	public ViewPagerIndicatorView(Context context, AttributeSet attrs, int defStyleAttr) { super(context, attrs, defStyleAttr); init(); }

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	public ViewPagerIndicatorView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) { super(context, attrs, defStyleAttr, defStyleRes); init(); }

	{
		// The instance initializer runs before each constructor body, so paintFill already exists
		// when init() configures it.
		this.paintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
		numPages = 1;
		currentPage = 0;
		currentPageAnimated = 0;
	}

	private void init() {
		paintFill.setStyle(Paint.Style.FILL);
		paintFill.setColor(0xFFFFFFFF);
	}

	public int getNumPages() { return numPages; }

	public void setNumPages(int numPages) {
		if (this.numPages != numPages) {
			this.numPages = numPages;
			invalidate();
		}
	}

	public int getCurrentPage() { return currentPage; }

	public void setCurrentPage(final int newPage, boolean animated) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			if (currentPage != newPage) {
				currentPage = newPage;
				currentPageAnimated = newPage;
				invalidate();
			}
		} else {
			if (currentPage != newPage) {
				if (animator != null) {
					animator.cancel();
					animator = null;
				}

				if (animated) {
					// Starting from currentPageAnimated rather than the old currentPage lets a new
					// animation continue from wherever a cancelled one stopped.
					animator = ValueAnimator.ofFloat(currentPageAnimated, newPage);
					animator.setDuration(100);
					animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
						@Override
						public void onAnimationUpdate(ValueAnimator thisAnimator) {
							// Skips updates from an animator that has since been cancelled and
							// replaced.
							if (animator == thisAnimator){
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									currentPageAnimated = (Float) thisAnimator.getAnimatedValue();
									invalidate();
								}
							}
						}
					});
					animator.start();
				} else {
					currentPageAnimated = newPage;
				}
				currentPage = newPage;
				invalidate();
			} else if (!animated && animator != null) {
				// no change but the existing animation is still running, so cancel it and snap to the current page
				animator.cancel();
				animator = null;
				currentPageAnimated = newPage;
				invalidate();
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		final float unselectedRadius = getResources().getDimensionPixelSize(R.dimen.viewpager_indicator_radius);
		final float selectedRadius = getResources().getDimensionPixelSize(R.dimen.viewpager_indicator_selected_radius);
		final float spacing = getResources().getDimensionPixelSize(R.dimen.viewpager_indicator_spacing);
		// Centers the row; for example, width 100, 3 pages and spacing 20 give x = (100 - 40) / 2
		// = 30, so the centers fall at 30, 50 and 70.
		float x = ((float)getWidth() - (((float)numPages - 1.0f) * spacing)) / 2.0f;
		float y = (float)getHeight() / 2.0f;
		for (int i = 0; i < numPages; i++) {
			final float radius;
			// Only pages less than one away from the animated position are blended; at position
			// 1.25, page 1 gets p = 0.25, so its radius is 0.25 of the unselected radius plus 0.75
			// of the selected one.
			if (i <= (currentPageAnimated - 1.0f) || i >= (currentPageAnimated + 1.0f)) {
				radius = unselectedRadius;
			} else {
				float p = Math.abs((float)i - currentPageAnimated);
				radius = (unselectedRadius * p) + (selectedRadius * (1.0f - p));
			}
			canvas.drawCircle(x, y, radius, paintFill);
			x += spacing;
		}
	}
}
