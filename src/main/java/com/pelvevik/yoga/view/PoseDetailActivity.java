/*
 * Shows one yoga pose in detail, filling the name, alternative names, category, difficulty,
 * Sanskrit name, benefits, linked description and variation thumbnails from the Pose that
 * PoseManager returns for a name read from an extra or a link URI. The layout may hold a small and
 * a large copy of the image and the side-switch button; flipSide and doSideSwitchAnimation keep
 * both copies showing the same side through the shared side field. toggleDrawer slides a drawer
 * open or closed and hands the visible image and button between the two copies. The static
 * defaultDrawerOpen carries the last drawer state to every later screen, and onResume applies it.
 * Shared-element transitions are postponed until the first layout pass and reversed on back or up.
 */
package com.pelvevik.yoga.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.UnderlineSpan;
import android.util.Property;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.Move;
import com.pelvevik.yoga.model.Pose;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.types.Side;
import com.pelvevik.yoga.util.Objects;
import com.pelvevik.yoga.util.Resources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

public class PoseDetailActivity extends BaseActivity {
    
    /**
     * Used as the shared-element transition name, and set on only one of the two pose images at a
     * time so the transition has one target.
     */
    public static final String EXTRA_IMAGE_VIEW = "com.pelvevik.yoga.pose.imageview";
    private static final String EXTRA_IS_SUB_ACTIVITY = "com.pelvevik.yoga.pose.subactivity";
    /**
     * Prefix of the links written into descriptions; onCreate strips it plus one character from
     * the data URI to recover the pose name.
     */
    public static final String SCHEME = "com.pelvevik.yoga.pose";
    
    /**
     * Static, so every instance sees it: toggleDrawer stores the latest drawer state here, and
     * onResume brings a screen whose own drawerOpen differs back into line with it.
     */
    private static boolean defaultDrawerOpen = true;
    
    private Pose pose;
    private Side side;
    /**
     * Starts true to match the layout's initial open drawer; toggleDrawer is the only place that
     * flips it.
     */
    private boolean drawerOpen = true;
    /**
     * True only when this screen was opened from a variation thumbnail; onOptionsItemSelected uses
     * it to decide how Up navigates.
     */
    private boolean isSubActivity = false;

    @Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pose_detail);
		
		Intent intent = getIntent();
		// The pose name comes first from the explicit extra; a description link supplies it
		// through the intent data instead.
		String poseName = intent.getStringExtra("com.pelvevik.yoga.pose");
        isSubActivity = intent.getBooleanExtra(PoseDetailActivity.EXTRA_IS_SUB_ACTIVITY, false);
		if (Objects.isNullOrEmpty(poseName)) {
		    String url = intent.getDataString();
		    if ((url != null && url.startsWith(PoseDetailActivity.SCHEME))) {
		        // Skips the scheme and one separator character, so "com.pelvevik.yoga.pose:tree"
		        // gives "tree". The links built in resolveDescriptionText use SCHEME + ":" + name,
		        // so both places must keep the same one-character separator.
		        poseName = url.substring(PoseDetailActivity.SCHEME.length() + 1);
		    }
		}
		
		PoseManager poseManager = PoseManager.getInstance(this);
        pose = poseManager.getPose(poseName);
        
        if (pose == null) {
            // if we can't find the pose. Just finish because we can't do much
            finish();
        } else {
    		// A true preferred side starts on LEFT, anything else on RIGHT; flipping toggles
    		// between exactly these two values.
    		side = (pose.getPreferredSide())? Side.LEFT : Side.RIGHT;
    		
    		// The enter transition waits until the views are filled; the pre-draw listener removes
    		// itself so the transition is started only once, on the first frame.
    		supportPostponeEnterTransition();
    		final View decor = getWindow().getDecorView();
    		decor.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
    		    @Override
    		    public boolean onPreDraw() {
    		        decor.getViewTreeObserver().removeOnPreDrawListener(this);
    		        supportStartPostponedEnterTransition();
    		        return true;
    		    }
    		});
    		
    		TextView poseName_text = (TextView)findViewById(R.id.pose_name);
    		poseName_text.setText(pose.getLocalizedName(this));
    
    		TextView poseName_text2 = (TextView)findViewById(R.id.pose_name2);
            if (poseName_text2 != null) {
                poseName_text2.setText(pose.getLocalizedName(this));
            }
    		
            TextView poseBenefits = (TextView)findViewById(R.id.pose_benefits);
            poseBenefits.setText(pose.getBenifits(this));

            View altNameContainer = findViewById(R.id.alt_name_container);
            if (altNameContainer != null) {
                String[] altNames = pose.getAltNames(this);
                if (altNames.length == 0) {
                    altNameContainer.setVisibility(View.GONE);
                } else {
                    // Joins the names with " / " and appends the last one without a trailing
                    // separator, e.g. ["a", "b", "c"] gives "a / b / c"; an empty array hides the
                    // whole container instead.
                    String altName = "";
                    for (int i = 0; i < altNames.length - 1; i++) {
                        altName = altName + altNames[i] + " / ";
                    }
                    altName += altNames[altNames.length - 1];
                    altNameContainer.setVisibility(View.VISIBLE);
                    TextView altName_text = (TextView)findViewById(R.id.alt_name);
                    if (altName_text != null) {
                        altName_text.setText(altName);
                    }
                }
            }
    
            TextView category_text = (TextView)findViewById(R.id.category);
            if (category_text != null) {
                category_text.setText(pose.getCategory().getLocalizedString(this) + " / " + pose.getSubcategory().getLocalizedString(this));
            }
    
            TextView difficulty_text = (TextView)findViewById(R.id.difficulty);
            if (difficulty_text != null) {
                difficulty_text.setText(pose.getDifficulty().getLocalizedString(this));
            }
    
            // The same Sanskrit setup is applied to both the small and the large header;
            // setSanskirt ignores a layout that lacks either one.
            TextView sanskirt_text = (TextView)findViewById(R.id.pose_sanskrit_name);
            setSanskirt(sanskirt_text);
            sanskirt_text = (TextView)findViewById(R.id.pose_sanskrit_name2);
            setSanskirt(sanskirt_text);
    
    		TextView description_text = (TextView)findViewById(R.id.pose_description);
    		resolveDescriptionText(description_text, pose.getDescription(this));
    		
    	    final ImageButton altButton = (ImageButton)findViewById(R.id.pose_alt_button);
    	    final ImageButton altButton2 = (ImageButton)findViewById(R.id.pose_alt_button2);
    	    final ImageView poseImage = (ImageView)findViewById(R.id.pose_image);
    	    final ImageView poseImage2 = (ImageView)findViewById(R.id.pose_image2);
    	    if (poseImage != null) {
        	    poseImage.setImageResource(pose.getPoseImageIdForSide(this, side));
        	    // Only the image that will be visible for the remembered drawer state carries the
        	    // transition name: the small one when the drawer is open, the large one when it is
        	    // closed.
        	    if (defaultDrawerOpen) {
        	        ViewCompat.setTransitionName(poseImage, EXTRA_IMAGE_VIEW);
        	    }
    	    }
    	    if (poseImage2 != null) {
        	    poseImage2.setImageResource(pose.getPoseImageIdForSide(this, side));
                if (!defaultDrawerOpen) {
                    ViewCompat.setTransitionName(poseImage2, EXTRA_IMAGE_VIEW);
                }
    	    }
    	    
    	    if (pose.isTwoSided()) {
                final Side nextSide = (side == Side.LEFT)? Side.RIGHT : Side.LEFT;
                // The returned drawable is discarded; the call only loads the other side's image
                // before the first flip needs it.
                getResources().getDrawable(pose.getPoseImageIdForSide(this, nextSide));
                if (altButton != null) {
                    altButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both buttons flip both image copies, so the small and large views
                            // never show different sides.
                            flipSide(altButton, poseImage, altButton2, poseImage2);
                        }
                    });
                }
                if (altButton2 != null) {
                    altButton2.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            flipSide(altButton, poseImage, altButton2, poseImage2);
                        }
                    });
                }
            } else {
                if (altButton != null) {
                    altButton.setVisibility(View.GONE);
                }
                if (altButton2 != null) {
                    altButton2.setVisibility(View.GONE);
                }
            }
            
            final ImageButton expandButton = (ImageButton)findViewById(R.id.drawer_button);
            final View drawer = findViewById(R.id.drawer);
            if (expandButton != null) {
                // toggleDrawer uses View property animation and translation setters that need
                // ICE_CREAM_SANDWICH, so the button is hidden on older systems or when the layout
                // has no drawer.
                if (drawer == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    expandButton.setVisibility(View.GONE);
                } else {
                    expandButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                             toggleDrawer(drawer, expandButton, true);
                        }
                    });
                }
            }
            
            ViewGroup variations = (ViewGroup)findViewById(R.id.pose_variations);
            if (variations != null) {
                Map<String, Move> moves = pose.getMoves();
                if (moves != null) {
                    ArrayList<Pose> nextPoses = new ArrayList<Pose>();
                    // Each move contributes its destination pose unless that pose is excluded from
                    // the dictionary; the list is then sorted by localized sort name so the
                    // thumbnails appear in alphabetical order.
                    for (Move move : moves.values()) {
                        Pose toPose = move.getToPose();
                        if (!toPose.isExcludeFromDictionary()) {
                            nextPoses.add(toPose);
                        }
                    }
                    Collections.sort(nextPoses, Pose.createLocaizedSortNameComparator(this));
                    for (final Pose toPose: nextPoses) {
                        // Weight 1 spreads the thumbnails evenly across the row; the padding is in
                        // raw pixels.
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
                        params.gravity = Gravity.CENTER_VERTICAL;
                        ImageView variation = new ImageView(this);
                        variation.setPadding(15, 0, 15, 0);

                        TypedValue outValue = new TypedValue();
                        // Resolves the theme's selectableItemBackground so each thumbnail shows
                        // the standard touch feedback.
                        getTheme().resolveAttribute(R.attr.selectableItemBackground, outValue, true);
                        variation.setBackgroundResource(outValue.resourceId);
                        variation.setImageResource(toPose.getPoseThumbnail(this));
                        variation.setLayoutParams(params);
                        variation.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(PoseDetailActivity.this, PoseDetailActivity.class);
                                intent.putExtra("com.pelvevik.yoga.pose", toPose.getName());
                                // Marks the new screen as a sub-activity so its Up action returns
                                // to the dictionary rather than just finishing.
                                intent.putExtra(EXTRA_IS_SUB_ACTIVITY, true);
                                startActivity(intent);
                                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                            }
                        });
                        variations.addView(variation);
                    }
                }
            }
        }
	}

    @Override
    public void onResume() {
        super.onResume();
        
        // Another screen may have toggled the static default while this one was paused; toggling
        // once without animation makes drawerOpen equal defaultDrawerOpen again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && defaultDrawerOpen != drawerOpen) {
            final ImageButton expandButton = (ImageButton)findViewById(R.id.drawer_button);
            final View drawer = findViewById(R.id.drawer);
            if (expandButton != null && drawer != null) {
                toggleDrawer(drawer, expandButton, false);
            }
        }
    }

    /**
     * A missing Sanskrit name makes the view INVISIBLE, keeping its space in the layout. A name
     * that has a translation is underlined and opens the definition dialog on tap; otherwise the
     * listener is cleared, so a view reused for a plain name is not left clickable.
     */
    private void setSanskirt(TextView sanskritName) {
        if (sanskritName != null) {
            String sanskrit = pose.getSanskritName();
            if (Objects.isNullOrEmpty(sanskrit)) {
                sanskritName.setVisibility(View.INVISIBLE);
            } else {
                sanskritName.setVisibility(View.VISIBLE);
                String translation = pose.getSanskritTranslation(this);
                if (Objects.isNullOrEmpty(translation)) {
                    sanskritName.setText(sanskrit);
                    sanskritName.setOnClickListener(null);
                } else {
                    SpannableString spanString = new SpannableString(sanskrit);
                    spanString.setSpan(new UnderlineSpan(), 0, spanString.length(), 0);
                    sanskritName.setText(spanString);
                    sanskritName.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showDefinition();
                        }
                    });
                }
            }
        }
    }
	
	/**
	 * On ICE_CREAM_SANDWICH and later each image/button pair animates on its own and updates side
	 * when its first phase ends; older systems flip side at once and swap both images without
	 * animation.
	 */
	private void flipSide(final ImageButton altButton, final ImageView poseImage, final ImageButton altButton2, final ImageView poseImage2) {
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
	        doSideSwitchAnimation(altButton, poseImage);
	        doSideSwitchAnimation(altButton2, poseImage2);
	    } else {
            side = (side == Side.LEFT)? Side.RIGHT : Side.LEFT;
            if (poseImage != null) {
                poseImage.setImageResource(pose.getPoseImageIdForSide(this, side));
            }
            if (poseImage2 != null) {
                poseImage2.setImageResource(pose.getPoseImageIdForSide(this, side));
            }
	    }
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void doSideSwitchAnimation(final ImageButton altButton, final ImageView poseImage) {
	    if (altButton != null && poseImage != null) {
            // Disabling the button until the second phase ends stops a new tap from starting a
            // flip in the middle of one.
            altButton.setEnabled(false);
            // flipSide starts both pairs before either first phase ends, so both compute the same
            // nextSide from the unchanged side and both listeners then store the same value.
            final Side nextSide = (side == Side.LEFT)? Side.RIGHT : Side.LEFT;
            getResources().getDrawable(pose.getPoseImageIdForSide(this, nextSide));
    
    
            AnimatorSet anim1 = new AnimatorSet();
            anim1.playTogether(
                    ObjectAnimator.ofFloat(poseImage, View.SCALE_X, 1f, .1f).setDuration(50),
                    ObjectAnimator.ofFloat(poseImage, View.ALPHA, 1f, .25f).setDuration(50));
            anim1.setInterpolator(new AccelerateInterpolator());
            anim1.addListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // side changes only here, so a flip is committed when the first phase finishes
                    // and not when the tap happens.
                    side = nextSide;                    
                    poseImage.setImageResource(pose.getPoseImageIdForSide(PoseDetailActivity.this, side));
                }
                
            });
            AnimatorSet anim2 = new AnimatorSet();
            anim2.playTogether(
                    ObjectAnimator.ofFloat(poseImage, View.SCALE_X, .1f, 1f).setDuration(100),
                    ObjectAnimator.ofFloat(poseImage, View.ALPHA, .25f, 1f).setDuration(100));
            anim2.setInterpolator(new DecelerateInterpolator());
            anim2.addListener(new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    altButton.setEnabled(true);
                }
                
            });
            AnimatorSet anim = new AnimatorSet();
            anim.playSequentially(anim1, anim2);
            anim.start();
        }

	}
	
	/**
	 * Description strings mark pose names between "//" pairs, so after splitting, even indexes are
	 * plain text and odd indexes are pose names. For "Move into //tree// slowly" the parts are
	 * "Move into ", "tree" and " slowly"; "tree" becomes a link to SCHEME + ":tree" whose text is
	 * the localized name, followed by the Sanskrit name in parentheses when there is one. A name
	 * PoseManager doesn't know is kept as plain text without its slashes.
	 */
	private void resolveDescriptionText(TextView textView, int descriptionRes) {
        String text = getResources().getString(descriptionRes);
        String[] components = text.split("//");
        
        // With no "//" marker the split gives one part, and the text is shown as is, without HTML
        // parsing or link handling.
        if (components.length <= 1) {
            textView.setText(text);
        } else {
            PoseManager poseManager = PoseManager.getInstance(this);
            String dst = "";
            for (int i = 0; i < components.length; ++i) {
                if ((i & 1) == 0) {
                    dst += components[i];
                } else {
                    String poseName = components[i];
                    Pose pose = poseManager.getPose(poseName);
                    if (pose == null) {
                        dst += components[i];
                    } else {
                        String itemName = pose.getLocalizedName(this);
                        String sanskritName = pose.getSanskritName();
                        if (!Objects.isNullOrEmpty(sanskritName)) {
                            itemName = itemName + " (" + sanskritName + ")";
                        }
                        dst += "<a href=\"" + PoseDetailActivity.SCHEME + ":" + poseName + "\">" + itemName + "</a>";
                    }
                }
            }
            textView.setText(Html.fromHtml(dst));
            // LinkMovementMethod makes the anchors tappable; a tap opens the pose URI, and
            // onCreate of the screen it starts reads the name back from the data string.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
	}

     @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // A sub-activity may sit on a stack of detail screens opened from variations;
                // CLEAR_TOP with SINGLE_TOP removes the screens above an existing dictionary and
                // reuses that instance instead of pushing a new one.
                if (isSubActivity) {
                    Intent intent = new Intent(this, PoseDictionaryActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    // Finishing through the transition lets the shared pose image animate back to
                    // the screen that opened this one.
                    supportFinishAfterTransition();
                }
                result = true;
                break;
             default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        supportFinishAfterTransition();
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void animateFloat(View view, Property<View, Float> attribute, float from, float to, long duration, AnimationEndListener listener) {
        Animator anim = ObjectAnimator.ofFloat(view, attribute, from, to);
        anim.setDuration(duration);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        if (listener != null) {
            anim.addListener(listener);
        }
        anim.start();
    }
    
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private float resetTransformAndGetDx(View view1, View view2) {
        view1.setTranslationX(0);
        view1.setTranslationY(0);
        view1.setScaleX(1);
        view1.setScaleY(1);
        view2.setTranslationX(0);
        view2.setTranslationY(0);
        view2.setScaleX(1);
        view2.setScaleY(1);
        
        int view1Coords[] = new int[2];
        int view2Coords[] = new int[2];
        
        view1.getLocationOnScreen(view1Coords);
        view2.getLocationOnScreen(view2Coords);
        return view1Coords[0] - view2Coords[0];
    }
	
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private void toggleDrawer(final View drawer, final ImageButton drawerButton, boolean animate) {
        final View name2 = findViewById(R.id.pose_and_sanskrit_name2);
        // The new state is also stored in the static default, so screens opened later start with
        // the drawer in the same state.
        drawerOpen = !drawerOpen;
        defaultDrawerOpen = drawerOpen;
        float toAlpha;
        float dx;
        final int nameVisibility;
        long duration = 200;
        // Opening slides the drawer back to translation 0 and fades the second name out. Closing
        // shows that name first so its fade-in is visible, takes 100 ms longer, and slides the
        // drawer right by the drawer width dimension minus 5 dp.
        if (drawerOpen) {
            drawer.setVisibility(View.VISIBLE);
            nameVisibility = View.GONE;
            toAlpha = 0;
            drawerButton.setImageResource(R.drawable.drawer_close_button);
            dx = 0;
        } else {
            if (name2 != null) {
                name2.setVisibility(View.VISIBLE);
            }
            nameVisibility = View.VISIBLE;
            toAlpha = 1;
            duration += 100;
            drawerButton.setImageResource(R.drawable.drawer_open_button);

            dx = getResources().getDimensionPixelSize(R.dimen.pose_detail_drawer_width_minus_25) - Resources.convertDpToPx(this, 5);
        }
        // A zero duration makes every animation below jump straight to its end value, which is how
        // onResume syncs the state without visible motion.
        if (!animate) {
            duration = 0;
        }

        animateFloat(drawerButton, View.TRANSLATION_X, drawerButton.getTranslationX(), dx, duration, null);
        animateFloat(drawer, View.TRANSLATION_X, drawer.getTranslationX(), dx, duration, null);
        
        if (name2 != null) {
            animateFloat(name2, View.ALPHA, name2.getAlpha(), toAlpha, duration, new AnimationEndListener() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Visibility is set only after the fade, so an opening drawer removes the name
                    // from layout only once it is fully transparent.
                    name2.setVisibility(nameVisibility);
                }
            });
        }
        
        final View smallPoseImage = findViewById(R.id.pose_image);
        final View largePoseImage = findViewById(R.id.pose_image2);
        final View smallAltButton = findViewById(R.id.pose_alt_button);
        final View largeAltButton = findViewById(R.id.pose_alt_button2);
        
        if (smallPoseImage != null && largePoseImage != null && smallAltButton != null && largeAltButton != null) {
            // The transition name moves to whichever image stays visible after the toggle, so a
            // later back transition animates the image the user can see.
            if (drawerOpen) {
                ViewCompat.setTransitionName(smallPoseImage, PoseDetailActivity.EXTRA_IMAGE_VIEW);
                ViewCompat.setTransitionName(largePoseImage, null);
            } else {
                ViewCompat.setTransitionName(largePoseImage, PoseDetailActivity.EXTRA_IMAGE_VIEW);
                ViewCompat.setTransitionName(smallPoseImage, null);
            }
            
            // A GONE small button means the pose is one-sided, and neither button takes part.
            // Otherwise the large button is shown and slides between the two button positions, and
            // after an opening slide the small button takes its place again.
            if (smallAltButton.getVisibility() != View.GONE) {
                smallAltButton.setVisibility(View.INVISIBLE);
                largeAltButton.setVisibility(View.VISIBLE);
                
                dx = resetTransformAndGetDx(smallAltButton, largeAltButton);
                float from = (drawerOpen)? 0 : dx;
                float to = (drawerOpen)? dx : 0;
                
                largeAltButton.setTranslationX(from);
                animateFloat(largeAltButton, View.TRANSLATION_X, from, to, duration, new AnimationEndListener() {

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (drawerOpen) {
                            smallAltButton.setVisibility(View.VISIBLE);
                            largeAltButton.setVisibility(View.INVISIBLE);
                        }
                    }});
            }
            
            // With no animation the image copies are swapped directly, and any scale left on the
            // large image is reset so it appears at full size.
            if (duration == 0) {
                smallPoseImage.setVisibility((drawerOpen)? View.VISIBLE : View.INVISIBLE);
                largePoseImage.setVisibility((drawerOpen)? View.INVISIBLE : View.VISIBLE);
                if (!drawerOpen && largePoseImage.getScaleX() != 1) {
                    largePoseImage.setScaleX(1);
                    largePoseImage.setScaleY(1);
                }
            } else {
                smallPoseImage.setVisibility(View.INVISIBLE);
                largePoseImage.setVisibility(View.VISIBLE);
                
                // The large image stands in for both during the move: opening shrinks it from
                // scale 1 at its own place to the small image's scale at the small image's place,
                // and closing plays the reverse. For a small width of 200 and a large width of
                // 400, toScale is 0.5.
                dx = resetTransformAndGetDx(smallPoseImage, largePoseImage);
                float fromScale = 1; 
                float toScale = (float) smallPoseImage.getWidth() / largePoseImage.getWidth();
                float from = 0;
                float to = dx;
                
                if (!drawerOpen) {
                    float temp = fromScale;
                    fromScale = toScale;
                    toScale = temp;
                    
                    temp = from;
                    from = to;
                    to = temp;
                }
    
                // A left-edge pivot keeps the image's left edge fixed while it scales, so the
                // translation dx, measured between left edges, still lands it on the small image's
                // position.
                largePoseImage.setPivotX(0);
                largePoseImage.setPivotY((float) largePoseImage.getHeight() / 2);
                largePoseImage.setTranslationX(from);
                largePoseImage.setScaleX(fromScale);
                largePoseImage.setScaleY(fromScale);
                animateFloat(largePoseImage, View.TRANSLATION_X, from, to, duration, null);
                animateFloat(largePoseImage, View.SCALE_X, fromScale, toScale, duration, null);
                animateFloat(largePoseImage, View.SCALE_Y, fromScale, toScale, duration, new AnimationEndListener() {
    
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (drawerOpen) {
                            smallPoseImage.setVisibility(View.VISIBLE);
                            largePoseImage.setVisibility(View.INVISIBLE);
                        }
                        // The pivot returns to the centre after the move, so later scale
                        // animations such as the side flip squash around the middle again.
                        largePoseImage.setPivotX((float) largePoseImage.getWidth() / 2);
                        largePoseImage.setPivotY((float) largePoseImage.getHeight() / 2);
                    }});
            }
        }
    }

    private void showDefinition() {
        // Only the pose name is passed, and the dialog looks the pose up again through
        // PoseManager.
        Bundle args = new Bundle();
        args.putString("com.pelvevik.yoga.pose", pose.getName());
        FragmentManager fm = getSupportFragmentManager();
        DefinitionDialog fragment = new DefinitionDialog();
        fragment.setArguments(args);
        fragment.show(fm, "sanskrit_translation");
    }

    /**
     * Animator listener where only onAnimationEnd needs to be implemented.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static abstract class AnimationEndListener implements Animator.AnimatorListener {

        /**
         * Animator also calls onAnimationEnd after a cancel, so the cleanup that subclasses put
         * here runs in both cases.
         */
        @Override
        public abstract void onAnimationEnd(Animator animation);

        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }

        @Override
        public void onAnimationStart(Animator animation) {
        }
    }

    public static class DefinitionDialog extends DialogFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            String poseName = getArguments().getString("com.pelvevik.yoga.pose");
            PoseManager poseManager = PoseManager.getInstance(getActivity());
            final Pose pose = poseManager.getPose(poseName);
            View view = inflater.inflate(R.layout.sanskrit_translation, container);
            final Dialog dialog = getDialog();
    
            TextView name = (TextView)view.findViewById(R.id.name);
            name.setText(pose.getSanskritName());
            
            TextView definition = (TextView)view.findViewById(R.id.definition);
            definition.setText(pose.getSanskritTranslation(getActivity()));
    
            // This runs before the fragment gives the view to the dialog as its content, so the
            // no-title request can still take effect; a tap on the content or outside the dialog
            // cancels it.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCanceledOnTouchOutside(true);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.cancel();
                }});
            return view;
        }
    }

}
