/*
 * Shows a blank screen for one second between two activities, then starts the next one and closes
 * itself. Each nested final subclass fixes the destination in its constructor, so callers launch
 * TO_YOGA, TO_HOME or TO_POST_SESSION directly. Back is swallowed while the transition runs.
 */
package com.pelvevik.yoga.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pelvevik.yoga.R;

public abstract class TransitionActivity extends BaseActivity {
	private final Class<? extends Activity> nextClass;
	/**
	 * Makes sure the delayed launch is scheduled only on the first resume, not again after the
	 * activity is paused and resumed.
	 */
	private boolean loadedNext = false;

	public static final class TO_YOGA extends TransitionActivity {
		public TO_YOGA() {
			super(YogaActivity.class);
		}
	}

	public static final class TO_HOME extends TransitionActivity {
		public TO_HOME() {
			super(HomeActivity.class);
		}
	}

	public static final class TO_POST_SESSION extends TransitionActivity {
		public TO_POST_SESSION() {
			super(PostSessionActivity.class);
		}
	}

	protected TransitionActivity(Class<? extends Activity> nextClass) {
		this.nextClass = nextClass;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.blank);
	}

	@Override
	public void onResume() {
		super.onResume();

		if (!this.loadedNext) {
			this.loadedNext = true;

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					// Asks for a garbage collection before the next activity starts.
					System.gc();

					final Intent intent = new Intent(TransitionActivity.this, TransitionActivity.this.nextClass);
					startActivity(intent);
					finish();
					// The next activity fades in while this one leaves with the app's no_anim
					// animation.
					TransitionActivity.this.overridePendingTransition(android.R.anim.fade_in, R.anim.no_anim);
				}
			}, 1000);
		}

	}

	@Override
	public void onBackPressed() {
		// Do not call the super class, so back is ignored during the transition.
	}
}
