/*
 * Plays the in-progress yoga session full screen and drives its controls. onCreate rebuilds a
 * Session from the description that PoseManager keeps for the in-progress session and hands it to
 * a SessionPlayer. From then on, the player's Listener callbacks push pose and background images,
 * camera pans, time labels, progress, calorie count and the screen-on state back into the views.
 * Touches toggle the top and bottom control bars, which hide again after a delay while playing;
 * the uiVisible and uiTransitioning flags link the touch handling to the show/hide animations.
 * onResume registers the headset receiver and resumes play unless the user paused, onPause undoes
 * both, and when the session ends the listener records history and karma and moves on to the
 * post-session screen.
 */
package com.pelvevik.yoga.view;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.LightingColorFilter;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build.VERSION;
import android.os.Build.VERSION_CODES;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import com.pelvevik.yoga.Analytics;
import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.Background;
import com.pelvevik.yoga.model.HistoryEntry;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.Session;
import com.pelvevik.yoga.model.SessionDefinition;
import com.pelvevik.yoga.model.SessionDescription;
import com.pelvevik.yoga.model.SessionPlayer;
import com.pelvevik.yoga.model.types.SessionDefinitionDurationType;
import com.pelvevik.yoga.util.Resources;

import java.lang.ref.WeakReference;
import java.util.Date;

/**
 * The yoga practice activity.
 */
public class YogaActivity extends BaseActivity {

  /**
   * Top and bottom control bars; the setUIVisible overloads always show or hide them together.
   */
  private ViewGroup upperUI;
  private ViewGroup lowerUI;
  private ImageView poseView;
  private ImageView backgroundView;
  private TextView curTime;
  private TextView remTime;
  private ProgressBar progressBar;
  /**
   * Stays null when onCreate returns early because there is no in-progress session, which is why
   * the lifecycle methods check it.
   */
  private SessionPlayer sessionPlayer;
  /**
   * Background translation last applied by moveCameraPanOffset; used to skip repeated offsets and
   * as the start point of the pre-ICS translate animations.
   */
  private PointF lastOffset = new PointF(0, 0);
  private SeekBar volumeSlider;
  private WakeLock wakeLock;
  /**
   * Last value written to the calorie label, so the label only changes when the whole number
   * changes; also stored in the history entry when the session ends.
   */
  private int caloriesBurned = 0;
  private View caloriesOverlayView;
  private TextView caloriesTextView;
  /**
   * Resource id of the last background image set through the listener; setupView compares it to
   * pick the pose tint.
   */
  private int backgroundId = 0;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.yoga);

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Find views.
    upperUI = (ViewGroup) findViewById(R.id.ui_top);
    lowerUI = (ViewGroup) findViewById(R.id.ui_bottom);
    poseView = (ImageView) findViewById(R.id.pose);
    backgroundView = (ImageView) findViewById(R.id.background);
    curTime = (TextView) findViewById(R.id.ui_cur_time);
    remTime = (TextView) findViewById(R.id.ui_rem_time);
    progressBar = (ProgressBar) findViewById(R.id.ui_progress);
    // Matches the 100000 scale used in setSessionTotalTime, e.g. 30 s of a 120 s session gives
    // progress 25000.
    progressBar.setMax(100000);

    // Make sure touches on the UI don't go through to the screen behind it
    if (upperUI != null) {
      // Consuming every touch on the bars keeps taps on them from reaching the activity's
      // onTouchEvent, which would otherwise toggle the UI.
      upperUI.setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
    }
    if (lowerUI != null) {
      lowerUI.setOnTouchListener(new OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          return true;
        }
      });
    }

    // Set up button listeners.
    findViewById(R.id.ui_quit_practice).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        showQuitDialog();
      }
    });
    findViewById(R.id.ui_prev).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // While playing, a jump restarts the hide timer so the bars fade out again after 4 s.
        sessionPlayer.jumpToPrev();
        if (sessionPlayer.isPlaying()) {
          hideUIAfterDelay();
        }
      }
    });
    findViewById(R.id.ui_next).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        sessionPlayer.jumpToNext();
        if (sessionPlayer.isPlaying()) {
          hideUIAfterDelay();
        }
      }
    });
    findViewById(R.id.ui_play).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // Toggles play/pause and swaps the button icon to show the action a press will now take.
        if (sessionPlayer != null) {
          if (sessionPlayer.isPlaying()) {
            sessionPlayer.pause();
            ((ImageView) view).setImageResource(R.drawable.pvc_play_button);
            setUIVisible(true); // Keep the controls visible so the user knows to press play
          } else {
            sessionPlayer.play();
            ((ImageView) view).setImageResource(R.drawable.pvc_pause_button);
            hideUIAfterDelay(); // Hide the controls after a moment
          }
          // Records the user's choice so onResume does not restart a session the user paused.
          isUserPaused = !sessionPlayer.isPlaying();
        }
      }
    });

    backgroundView.setDrawingCacheEnabled(false);

    // Create a session player for the in-progress session.
    PoseManager poseManager = PoseManager.getInstance(this);
    SessionDescription sessionDescription = poseManager.getInProgressSessionDescription();

    // Jump back if no session
    if (sessionDescription == null) {
      // onBackPressed starts the home screen and finishes; the return stops the rest of setup, so
      // sessionPlayer stays null.
      onBackPressed();
      return;
    }

    // Jump to the in-progress time
    float sessionTime = poseManager.getInProgressSessionCurrentTime();
    float elapsedTime = poseManager.getInProgressSessionElapsedTime();

    // The session file name is the practice name with ".session" appended.
    SessionDefinition sessionDefinition = SessionDefinition
        .load(this, sessionDescription.getPracticeName() + ".session");
    // The last argument is true only when the definition's head declares a duration type of
    // MINUTES.
    Session session = sessionDefinition.createSession(this,
        sessionDescription.getBackgroundName(), sessionDescription.getTimeOption(),
        sessionDescription.getRepetitionOption(), sessionDescription.getDifficultyOption(),
        (sessionDefinition.getHead().getDurationType() == SessionDefinitionDurationType.MINUTES));
    // The session, description and both times are set before didBecomeActive, so the player starts
    // with the restored position.
    sessionPlayer = new SessionPlayer(this, listener);
    sessionPlayer.setSession(session);
    sessionPlayer.setSessionDescription(sessionDescription);
    sessionPlayer.setSessionTime(sessionTime);
    sessionPlayer.setSessionElapsedTime(elapsedTime);
    sessionPlayer.didBecomeActive();

    // Clear the new flag on the background
    Background bg = poseManager.getBackground(sessionDescription.getBackgroundName());
    // Clears the background's new flag the first time it is practiced and persists that at once.
    if (bg.isNew()) {
      bg.setNew(false);
      poseManager.saveUserDefaults(this);
    }

    // Create the overlay color for the calorie count
    Drawable caloriesIcon = Resources
        .createTintedDrawable(this, R.drawable.scene_overlay_calorie_icon, bg.getColor());
    caloriesOverlayView = findViewById(R.id.calories_overlay);
    caloriesTextView = (TextView) findViewById(R.id.calories_value_label);
    caloriesTextView.setTextColor(bg.getColor());
    TextView caloriesUnitTextView = (TextView) findViewById(R.id.calories_unit_label);
    caloriesUnitTextView.setTextColor(bg.getColor());
    caloriesUnitTextView.setCompoundDrawablesWithIntrinsicBounds(caloriesIcon, null, null, null);

    // Read the prefs for the calorie ui toggle
    SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Same preference key and default as the checkbox in showSettingsDialog, which writes it.
    boolean showCaloriesBurned = sharedPreferences.getBoolean("overlay_calories_enabled", false);
    // On ICS and later the overlay is shown by alpha so the settings checkbox can fade it; older
    // versions switch visibility instead.
    if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
      caloriesOverlayView.setAlpha(showCaloriesBurned ? 1f : 0f);
    } else {
      caloriesOverlayView.setVisibility(showCaloriesBurned ? View.VISIBLE : View.INVISIBLE);
    }

    // Setup volume slider.
    volumeSlider = (SeekBar) findViewById(R.id.ui_volume);
    // Sets the slider's range and position from the music stream, one slider step per volume step.
    updateAudioVolume();
    volumeSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags write the stream volume; the setProgress in updateAudioVolume reports
        // fromUser false, so refreshing the slider never writes back.
        if (fromUser) {
          AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
          audio.setStreamVolume(AudioManager.STREAM_MUSIC, volumeSlider.getProgress(), 0);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
        // setUIVisible(true) also removes any pending hide, so the bars stay up while dragging and
        // the timer restarts on release.
        setUIVisible(true);
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
        hideUIAfterDelay();
      }
    });
    findViewById(R.id.ui_volume_controls).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        setUIVisible(true);
        showSettingsDialog();
      }
    });

    // Padding depends on the background's intrinsic height, which may not be loaded yet;
    // setBackgroundImage calls setupView again when it arrives.
    setupView(getResources().getConfiguration());

    if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
      setupSystemUIChangeListener();
    }
    // Starts with the bars hidden at once; onResume then shows them if the player is not playing.
    setUIVisible(false);
  }

  @TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setupSystemUIChangeListener() {
    // Watch for the system UI to activate (as this means the navbar was faded
    // in), and if so, show the activity UI
    backgroundView.setOnSystemUiVisibilityChangeListener(new OnSystemUiVisibilityChangeListener() {
      @Override
      public void onSystemUiVisibilityChange(int visibility) {
        // A cleared LOW_PROFILE flag means the system bars were brought back, so the controls fade
        // in quickly and are scheduled to hide.
        boolean isSystemUIActive = ((visibility & View.SYSTEM_UI_FLAG_LOW_PROFILE) == 0);
        if (!isUIVisible() && isSystemUIActive) {
          setUIVisible(true, false);
          hideUIAfterDelay();
        }
      }
    });
  }

  /**
   * hideUI runs the slow (1000 ms) fade-out; every scheduling path removes it first so only one is
   * pending.
   */
  private final Handler handler = new Handler();
  private final Runnable hideUI = new Runnable() {
    @Override
    public void run() {
      setUIVisible(false, true);
    }
  };

  private void hideUIAfterDelay() {
    // Remove any outstanding hide requests and schedule it to hide again after a delay.
    handler.removeCallbacks(hideUI);
    // Controls hide 4000 ms after the last scheduling call; onTouchEvent uses its own 5000 ms
    // delay.
    handler.postDelayed(hideUI, 4000);
  }

  private BroadcastReceiver headsetUnpluggedListener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Used before Lollipop; it only reports the audio output becoming noisy, so it is treated as
      // an unplug.
      if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction())) {
        // Handle headset being unplugged.
        handleHeadsetPlugStateEvent(false);
      }
    }
  };

  private BroadcastReceiver headsetPlugStateListener = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      if (Intent.ACTION_HEADSET_PLUG.equals(intent.getAction())) {
        // A state extra of 1 means plugged in. ACTION_HEADSET_PLUG is a sticky broadcast, so the
        // first delivery after registering only records the current state because headsetPluggedIn
        // is still null.
        boolean pluggedIn = (intent.getIntExtra("state", 0) == 1);
        if (headsetPluggedIn != null) {
          // Handle plugged in/unplugged event
          handleHeadsetPlugStateEvent(pluggedIn);
        }
        headsetPluggedIn = pluggedIn;
      }
    }
  };

  /**
   * Null means no headset state has been seen since the receiver was last registered.
   */
  private Boolean headsetPluggedIn = null;

  @Override
  public void onResume() {
    super.onResume();
    // onPause unregisters the same receiver chosen by the same version check, so the pair always
    // matches.
    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      registerReceiver(headsetPlugStateListener, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
    } else {
      registerReceiver(headsetUnpluggedListener,
          new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    }

    if (sessionPlayer != null) {
      sessionPlayer.viewWillAppear();
      // Auto-resumes unless the user paused; the controls are then visible exactly when the player
      // is not playing.
      if (!isUserPaused) {
        sessionPlayer.play();
      }
      setUIVisible(!sessionPlayer.isPlaying());
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
      unregisterReceiver(headsetPlugStateListener);
      // Resetting makes the first broadcast after the next onResume count as the initial state
      // again rather than a change.
      headsetPluggedIn = null; // Clear the plugged in state to ignore it
    } else {
      unregisterReceiver(headsetUnpluggedListener);
    }

    if (sessionPlayer != null) {
      sessionPlayer.viewDidDisappear();
    }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    setupView(newConfig);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    if (sessionPlayer != null) {
      // willResignActive is sent only on destroy; pause and resume use viewDidDisappear and
      // viewWillAppear.
      sessionPlayer.willResignActive();
    }
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    // Touches are ignored while a show/hide fade is running; uiTransitioning is set by the
    // two-argument setUIVisible and cleared when that animation ends or is cancelled.
    if (event.getAction() == MotionEvent.ACTION_DOWN && !uiTransitioning) {
      handler.removeCallbacks(hideUI);
      boolean show = !isUIVisible();
      setUIVisible(show, false);
      // Only a show while playing schedules the auto-hide; a hide or a show while paused leaves no
      // timer.
      if (show && sessionPlayer.isPlaying()) {
        handler.postDelayed(hideUI, 5000);
      }
      return true;
    }
    return false;
  }

  @Override
  public void onBackPressed() {
    // Return to home
    Intent homeIntent = new Intent(this, TransitionActivity.TO_HOME.class);
    // CLEAR_TOP with SINGLE_TOP brings back an existing home activity instead of stacking a new
    // one.
    homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(homeIntent);
    finish();
    overridePendingTransition(android.R.anim.fade_in, R.anim.no_anim);
  }

  @Override
  public boolean dispatchKeyEvent(KeyEvent event) {
    int keyCode = event.getKeyCode();
    // The super call runs first so the system has applied the volume key before updateAudioVolume
    // reads the stream volume.
    boolean result = super.dispatchKeyEvent(event);
    if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP
        || keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
      // Automatically show the UI to control the volume
      if (!isUIVisible()) {
        setUIVisible(true, false);
        hideUIAfterDelay();
      }
      updateAudioVolume();
    }
    return result;
  }

  private void updateAudioVolume() {
    // Update the volume slider.
    AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // The maximum is reread each time along with the current volume.
    volumeSlider.setMax(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
    volumeSlider.setProgress(audio.getStreamVolume(AudioManager.STREAM_MUSIC));
  }

  private void handleHeadsetPlugStateEvent(boolean pluggedIn) {
    // The stream volume can differ between headset and speaker, so the slider is refreshed on
    // every plug change.
    updateAudioVolume();
    // Pause if headset was unplugged.
    if (!pluggedIn && sessionPlayer != null) {
      if (sessionPlayer.isPlaying()) {
        sessionPlayer.pause();
        ((ImageView) findViewById(R.id.ui_play)).setImageResource(R.drawable.pvc_play_button);
        if (!isUIVisible()) {
          // Show the controls so the user can resume the audio
          setUIVisible(true, false);
        }
      }
      // An unplug pause counts as a user pause, so onResume does not restart play through the
      // speaker.
      isUserPaused = !sessionPlayer.isPlaying();
    }
  }

  private boolean isUIVisible() {
    return uiVisible;
  }

  private void setupView(Configuration config) {
    // LightingColorFilter(0, 0) multiplies every channel by 0 and adds 0, turning the pose black.
    if (backgroundId == R.drawable.bg_l5_samadhi) {
      // On this background the pose is drawn as a black silhouette
      poseView.setColorFilter(new LightingColorFilter(0, 0));
    } else {
      poseView.setColorFilter(null);
    }

    // extraTop is 1/20 of the background's intrinsic height, e.g. 1136 px gives 57 and extraBottom
    // 28; without a drawable, 42 and 21 are used. In landscape the background is lifted by
    // extraBottom and the pose by extraTop + extraBottom.
    int extraTop = 42;
    if (backgroundView.getDrawable() != null) {
      extraTop = Math.round(backgroundView.getDrawable().getIntrinsicHeight() / 20f);
    }
    int extraBottom = extraTop / 2;
    if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
      backgroundView.setPadding(0, 0, 0, extraBottom);
      poseView.setPadding(0, 0, 0, extraTop + extraBottom);
    } else {
      backgroundView.setPadding(0, 0, 0, 0);
      poseView.setPadding(0, 0, 0, extraTop);
    }
  }

  private void showQuitDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    builder.setMessage("Quit Practice?");
    // The positive button is labelled Cancel and has no listener, so it only dismisses; the
    // negative Quit button ends the session.
    builder.setPositiveButton("Cancel", null);
    builder.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Clear the in-progress session
        PoseManager poseManager = PoseManager.getInstance(YogaActivity.this);
        // Clearing the stored description keeps the home screen from resuming this session.
        poseManager.clearInProgressSessionDescription();
        poseManager.saveUserDefaults(YogaActivity.this);

        // Go back to home after the quit
        onBackPressed();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();
  }

  /**
   * Immediate show/hide with no fade; it also cancels the pending hide and any running fade, and
   * sets uiTransitioning to false.
   */
  private void setUIVisible(boolean visible) {
    setViewEnabled(upperUI, visible);
    setViewEnabled(lowerUI, visible);
    upperUI.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    lowerUI.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    uiVisible = visible;

    if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
      // A fade still running would otherwise end by overriding the state set here.
      for (View bar : new View[] {upperUI, lowerUI}) {
        // The tag holds the WeakReference to the bar's animator stored by setUIVisibleNewApi.
        if (bar.getTag() instanceof WeakReference && ((WeakReference<Animator>) bar.getTag()).get() != null) {
          ((WeakReference<Animator>) bar.getTag()).get().cancel();
        }
      }
      int visibility = backgroundView.getSystemUiVisibility();
      if (visible) {
        backgroundView.setSystemUiVisibility(visibility & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
        // A finished fade-out leaves the bars at alpha 0.
        upperUI.setAlpha(1f);
        lowerUI.setAlpha(1f);
      } else {
        backgroundView.setSystemUiVisibility(visibility | View.SYSTEM_UI_FLAG_LOW_PROFILE);
      }
    }

    // Every immediate show or hide drops the pending auto-hide; callers that want one call
    // hideUIAfterDelay afterwards.
    handler.removeCallbacks(hideUI);
    uiTransitioning = false;
  }

  /**
   * Animated show/hide. uiVisible takes the target value at once, so isUIVisible reports where the
   * fade is heading; uiTransitioning stays true until a fade ends or is cancelled.
   */
  private void setUIVisible(boolean visible, boolean slow) {
    setUIVisible(upperUI, visible, slow);
    setUIVisible(lowerUI, visible, slow);
    uiVisible = visible;
    uiTransitioning = true;
  }

  private void setUIVisible(final ViewGroup view, final boolean visible, boolean slow) {
    if (view != null) {
      if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
        setUIVisibleNewApi(view, visible, slow);
      } else {
        // Pre-ICS path: the bar is enabled and made visible when a fade-in starts, and disabled
        // and made invisible when a fade-out ends.
        float fromAlpha = visible ? 0f : 1f;
        float toAlpha = visible ? 1f : 0f;
        AlphaAnimation anim = new AlphaAnimation(fromAlpha, toAlpha);
        anim.setDuration(slow ? 1000 : 250);
        anim.setAnimationListener(new AnimationListener() {
          @Override
          public void onAnimationStart(Animation animation) {
            if (visible) {
              setViewEnabled(view, true);
              view.setVisibility(View.VISIBLE);
            }
          }

          @Override
          public void onAnimationRepeat(Animation animation) {
          }

          @Override
          public void onAnimationEnd(Animation animation) {
            // Each bar's fade clears the flag when it ends, so the first bar to finish releases
            // touch handling.
            uiTransitioning = false;

            if (!visible) {
              setViewEnabled(view, false);
              view.setVisibility(View.INVISIBLE);
            }
          }
        });
        view.startAnimation(anim);
      }
    }
  }

  @TargetApi(VERSION_CODES.ICE_CREAM_SANDWICH)
  private void setUIVisibleNewApi(final ViewGroup view, final boolean visible, boolean slow) {
    if (view != null) {
      // Fades always start from full opacity or zero, not from the bar's current alpha.
      float fromAlpha = visible ? 0f : 1f;
      float toAlpha = visible ? 1f : 0f;
      // Cancelling the previous fade on the same bar keeps two animators from fighting over its
      // alpha.
      Object tag = view.getTag();
      if (tag instanceof WeakReference) {
        Animator runningAnimator = ((WeakReference<Animator>) tag).get();
        if (runningAnimator != null && runningAnimator.isRunning()) {
          runningAnimator.cancel(); // Cancel any playing animation
        }
      }

      Animator animator = ObjectAnimator.ofFloat(view, View.ALPHA, fromAlpha, toAlpha);
      animator.setDuration(slow ? 1000 : 250);
      animator.addListener(new Animator.AnimatorListener() {

        // Set on cancel so onAnimationEnd, which Animator still calls after a cancel, does not
        // hide a bar that a newer fade-in is showing.
        private boolean cancelled = false;

        @Override
        public void onAnimationStart(Animator animation) {
          // LOW_PROFILE is set or cleared together with the bars; both bars do it, and repeating
          // the same flag has no further effect.
          int visibility = backgroundView.getSystemUiVisibility();
          if (visible) {
            setViewEnabled(view, true);
            view.setVisibility(View.VISIBLE);
            backgroundView.setSystemUiVisibility(visibility & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
          } else {
            backgroundView.setSystemUiVisibility(visibility | View.SYSTEM_UI_FLAG_LOW_PROFILE);
          }
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationEnd(Animator animation) {
          uiTransitioning = false;

          if (!visible && !cancelled) {
            setViewEnabled(view, false);
            view.setVisibility(View.INVISIBLE);
          }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
          cancelled = true;
          uiTransitioning = false;
        }
      });
      animator.start();
      // Stored weakly on the bar so later calls can find and cancel this animator.
      view.setTag(new WeakReference(animator));
    }
  }

  /**
   * Disables every descendant too, so hidden controls cannot take clicks.
   */
  private void setViewEnabled(View parent, boolean enabled) {
    // Recurses through all descendants, so every button inside a hidden bar is disabled too.
    if (parent != null) {
      parent.setEnabled(enabled);
      if (parent instanceof ViewGroup) {
        ViewGroup pv = (ViewGroup) parent;
        int len = pv.getChildCount();
        for (int i = 0; i < len; ++i) {
          View ch = pv.getChildAt(i);
          setViewEnabled(ch, enabled);
        }
      }
    }
  }

  private void updateCaloriesBurned() {
    // Calculate the number of calories burned per hour, depending on the
    // difficulty
    int caloriesBurnedPerHour;
    // Hourly rate by difficulty: 390 for BEGINNER, 510 for EXPERT, 445 for any other option.
    switch (sessionPlayer.getSessionDescription().getDifficultyOption()) {
      case BEGINNER:
        caloriesBurnedPerHour = 390;
        break;
      case EXPERT:
        caloriesBurnedPerHour = 510;
        break;
      default:
        caloriesBurnedPerHour = 445;
        break;
    }

    // Update the calorie count label only if the value has changed
    int currCaloriesBurned = (int) (sessionPlayer.getTotalSessionElapsedTime() /
        60f /
        60f *
        caloriesBurnedPerHour);
    if (caloriesBurned != currCaloriesBurned) {
      caloriesBurned = currCaloriesBurned;
      caloriesTextView.setText(Integer.toString(caloriesBurned));
    }
  }

  private void showSettingsDialog() {
    final PoseManager poseManager = PoseManager.getInstance(this);
    final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    // Same preference key as onCreate, so the checkbox starts in the state the overlay is in.
    boolean showCaloriesBurned = sharedPreferences.getBoolean("overlay_calories_enabled", false);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setCancelable(true);
    // The dialog's views are looked up only after show(), once the layout has been inflated into
    // it.
    builder.setView(R.layout.yoga_settings);
    builder.setOnDismissListener(new OnDismissListener() {
      public void onDismiss(DialogInterface dialog) {
        // Save defaults when the user dismisses the dialog
        poseManager.saveUserDefaults(YogaActivity.this);

        // Update the audio slider after settings changed in case the music
        // slider is modifying the volume
        updateAudioVolume();
      }
    });
    AlertDialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    dialog.show();

    // Initialize the calories checkbox
    final CheckedTextView checkBox = (CheckedTextView) dialog.findViewById(R.id.ui_calories_burned);
    checkBox.setChecked(showCaloriesBurned);
    checkBox.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        // CheckedTextView does not toggle itself on click, so the state is flipped here and then
        // read back.
        checkBox.setChecked(!checkBox.isChecked());
        boolean isChecked = checkBox.isChecked();
        // The new setting is saved with apply, which writes it in the background.
        sharedPreferences.edit().putBoolean("overlay_calories_enabled", isChecked).apply();

        if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
          // Fades the overlay's alpha to match how onCreate shows it on ICS and later.
          caloriesOverlayView.animate().alpha(isChecked ? 1f : 0f).setDuration(350).start();
        } else {
          caloriesOverlayView.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
        }
      }
    });

    // Initialize the music
    View musicSliderIcon = (View) dialog.findViewById(R.id.ui_music_volume_icon);
    final SeekBar musicSlider = (SeekBar) dialog.findViewById(R.id.ui_music_volume);
    musicSlider.setMax(100);
    // Master volumes are fractions scaled to the 0 to 100 slider, e.g. 0.75 becomes 75.
    musicSlider.setProgress(Math.round(poseManager.getMasterMusicVolume() * 100));
    // Slider and icon are disabled while master music is off.
    musicSlider.setEnabled(poseManager.isMasterMusicOn());
    musicSliderIcon.setEnabled(poseManager.isMasterMusicOn());
    musicSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          // Only user drags change the volume; PoseManager persists it when the dialog is
          // dismissed.
          poseManager.setMasterMusicVolume(progress / 100f);
        }
      }
    });

    // Initialize the voice
    View voiceSliderIcon = (View) dialog.findViewById(R.id.ui_voice_volume_icon);
    final SeekBar voiceSlider = (SeekBar) dialog.findViewById(R.id.ui_voice_volume);
    voiceSlider.setMax(100);
    voiceSlider.setProgress(Math.round(poseManager.getMasterVoiceVolume() * 100));
    voiceSlider.setEnabled(poseManager.isMasterVoiceOn());
    voiceSliderIcon.setEnabled(poseManager.isMasterVoiceOn());
    voiceSlider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (fromUser) {
          poseManager.setMasterVoiceVolume(progress / 100f);
        }
      }
    });
  }

  /**
   * Receives the player's callbacks and maps them onto this activity's views and state.
   */
  private SessionPlayer.Listener listener = new SessionPlayer.Listener() {

    // Guards sessionHasEnded so history, karma and the screen change happen at most once.
    private boolean ended = false;

    private void loadImageForView(ImageView imageView, int resId) {
      YogaBitmapLoader.setImage(YogaActivity.this, imageView, resId);
    }

    @Override
    public void setPoseImage(int resId, PointF toOffset) {
      loadImageForView(poseView, resId);
      poseView.setVisibility(View.VISIBLE);
      // Each new pose pans the camera to its offset over 2000 ms.
      moveCameraPanOffset(toOffset);
    }

    @Override
    public void setBackgroundImage(int resId) {
      // The first drawable to arrive triggers setupView, since the padding depends on the
      // background's intrinsic height.
      boolean noDrawable = backgroundView.getDrawable() == null;
      loadImageForView(backgroundView, resId);
      backgroundId = resId;
      if (noDrawable && backgroundView.getDrawable() != null) {
        setupView(getResources().getConfiguration());
      }
    }

    @Override
    public void hidePoseImage() {
      poseView.setVisibility(View.INVISIBLE);
    }

    @Override
    public void showPoseImage() {
      poseView.setVisibility(View.VISIBLE);
    }

    @Override
    public void sessionHasEnded(Session session) {
      if (!ended) {
        // Make sure we only do this once
        ended = true;

        // Disable the buttons (to prevent any additional input)
        setViewEnabled(upperUI, false);
        setViewEnabled(lowerUI, false);

        // Update the calories one last time
        updateCaloriesBurned();

        // Compute the number of minutes
        int minutes = (int) Math.ceil(session.getDurationSeconds() / 60f);

        // Record history
        PoseManager poseManager = PoseManager.getInstance(YogaActivity.this);
        SessionDescription desc = poseManager.getInProgressSessionDescription();
        // Without a stored description no analytics event or history entry is written, but karma
        // is still granted below.
        if (desc != null) {
          // Log an event
          Analytics.event("Yoga", "Session completed (" + desc.getDifficultyOption() + ")");

          // Add a history item to the db.
          HistoryEntry historyEntry = new HistoryEntry(desc, new Date(), minutes, caloriesBurned);
          poseManager.addHistoryEntry(historyEntry);
        }

        // Compute karma points earned
        int earnedKarmaPoints = poseManager.computeKarmaPointsEarnedForPracticeDuration(minutes);
        poseManager.grantKarmaPoints(earnedKarmaPoints); // Store earned karma points
        poseManager.saveUserDefaults(YogaActivity.this);

        // Transition to post-session
        Intent intent = new Intent(YogaActivity.this, TransitionActivity.TO_POST_SESSION.class);
        startActivity(intent);
        finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.no_anim);
      }
    }

    @Override
    public void setSessionTotalTime(float sessionTotalTime, float sessionCurTime) {
      // Clamp values
      if (sessionCurTime < 0) {
        sessionCurTime = 0;
      } else if (sessionCurTime > sessionTotalTime) {
        sessionCurTime = sessionTotalTime;
      }

      // Splits seconds into hours, minutes and seconds, e.g. 3725 s shows as 1:02:05; under an
      // hour it shows as m:ss. The remaining time uses the same format with a leading minus.
      int curSec = ((int) sessionCurTime) % 60;
      int curMin = ((int) (sessionCurTime / 60)) % 60;
      int curHour = ((int) (sessionCurTime / 60 / 60));
      if (curHour > 0) {
        curTime.setText(String.format("%d:%02d:%02d", curHour, curMin, curSec));
      } else {
        curTime.setText(String.format("%d:%02d", curMin, curSec));
      }

      float remTimeSeconds = sessionTotalTime - sessionCurTime;
      int remSec = ((int) remTimeSeconds) % 60;
      int remMin = ((int) (remTimeSeconds / 60)) % 60;
      int remHour = ((int) (remTimeSeconds / 60 / 60));
      if (remHour > 0) {
        remTime.setText(String.format("-%d:%02d:%02d", remHour, remMin, remSec));
      } else {
        remTime.setText(String.format("-%d:%02d", remMin, remSec));
      }

      progressBar.setProgress(Math.round((100000 * sessionCurTime) / sessionTotalTime));

      // Also update the calories burned
      updateCaloriesBurned();
    }

    @Override
    public void setCameraPanOffset(PointF toOffset) {
      moveCameraPanOffset(toOffset, 0);
    }

    @Override
    public void moveCameraPanOffset(PointF toOffset) {
      moveCameraPanOffset(toOffset, 2000);
    }

    // Offsets are scaled by the background's intrinsic height over 568, e.g. an x of 30 on a 1136
    // px image becomes 60; y is always 0.
    private void moveCameraPanOffset(PointF unadjustedToOffset, long duration) {
      // Scale the x to match the background height
      PointF toOffset = new PointF(unadjustedToOffset.x, 0);
      if (backgroundView.getDrawable() != null) {
        float scale = backgroundView.getDrawable().getIntrinsicHeight() / 568f;
        toOffset.x = (float) Math.round(toOffset.x * scale);
      }

      // An unchanged offset starts no animation.
      if (lastOffset.x != toOffset.x || lastOffset.y != toOffset.y) {
        if (VERSION.SDK_INT >= VERSION_CODES.ICE_CREAM_SANDWICH) {
          backgroundView.animate().cancel();
          poseView.animate().cancel();
          if (duration <= 0) {
            backgroundView.setTranslationX(toOffset.x);
            backgroundView.setTranslationY(toOffset.y);
            poseView.setTranslationX(0);
            poseView.setTranslationY(0);
          } else {
            // The pose starts shifted by the gap between the background's current and target
            // positions and moves back to 0 while the background moves to the target, e.g.
            // background at 0 heading to -100 puts the pose at +100 first.
            poseView.setTranslationX(backgroundView.getTranslationX() - toOffset.x);
            poseView.setTranslationY(backgroundView.getTranslationY() - toOffset.y);
            backgroundView.animate()
                .translationX(toOffset.x)
                .translationY(toOffset.y)
                .setDuration(duration)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
            poseView.animate()
                .translationX(0)
                .translationY(0)
                .setDuration(duration)
                .setInterpolator(new AccelerateDecelerateInterpolator())
                .start();
          }
        } else {
          // A zero duration from setCameraPanOffset becomes 1 ms, so the jump still runs as an
          // animation whose fillAfter holds the end position.
          duration = Math.max(1, duration);
          TranslateAnimation bgAnim = new TranslateAnimation(
              TranslateAnimation.ABSOLUTE,
              lastOffset.x,
              TranslateAnimation.ABSOLUTE,
              toOffset.x,
              TranslateAnimation.ABSOLUTE,
              lastOffset.y,
              TranslateAnimation.ABSOLUTE,
              toOffset.y);
          bgAnim.setDuration(duration);
          // View animations do not move the view itself, so fillAfter is what keeps the background
          // at its new offset.
          bgAnim.setFillAfter(true);
          bgAnim.setInterpolator(new AccelerateDecelerateInterpolator());
          backgroundView.startAnimation(bgAnim);

          TranslateAnimation poseAnim = new TranslateAnimation(
              TranslateAnimation.ABSOLUTE,
              lastOffset.x - toOffset.x,
              TranslateAnimation.ABSOLUTE,
              0,
              TranslateAnimation.ABSOLUTE,
              lastOffset.y - toOffset.y,
              TranslateAnimation.ABSOLUTE,
              0);
          poseAnim.setDuration(duration);
          poseAnim.setFillAfter(true);
          poseAnim.setInterpolator(new AccelerateDecelerateInterpolator());
          poseView.startAnimation(poseAnim);
        }
        // Recorded in both branches, so the next pan starts from this offset.
        lastOffset = toOffset;
      }
    }

    @Override
    public void setKeepScreenOn(boolean keepScreenOn) {
      // Created on first use and not reference counted, so one release undoes any number of
      // acquires; the isHeld check below only changes it when the requested state differs.
      if (wakeLock == null) {
        // Create the wake lock if needed
        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Yoga Session");
        wakeLock.setReferenceCounted(false);
      }

      // Ensure the wakelock state matches the given state
      if (keepScreenOn != wakeLock.isHeld()) {
        if (keepScreenOn) {
          wakeLock.acquire();
        } else {
          wakeLock.release();
        }
      }

      // Update the window flags (which can be cleared if the activity pauses
      // and resumes)
      if (keepScreenOn) {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      } else {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
      }

      // Same thing, but on a view
      View root = findViewById(android.R.id.content);
      if (root != null) {
        root.setKeepScreenOn(keepScreenOn);
      }
    }
  };

  /**
   * Starts true; onCreate hides the bars at once, which sets it to false.
   */
  private boolean uiVisible = true;
  /**
   * True while a show/hide fade started by the two-argument setUIVisible is running; onTouchEvent
   * ignores taps while it is set.
   */
  private boolean uiTransitioning = false;
  /**
   * True when play is stopped by the user or by a headset unplug; onResume only restarts play when
   * it is false.
   */
  private boolean isUserPaused = false;
}
