/*
 * Lets the user pick duration, difficulty and background for one practice before starting or
 * previewing it. onCreate looks up the practice named in the intent and shows three disabled
 * spinners with empty adapters. The first onResume then loads the practice's session definition on
 * a background thread. On the UI thread it fills the spinners, restores the last choices saved for
 * that practice in shared preferences, and enables the controls. Until that load sets
 * sessionDefinitionHead, Start and Preview do nothing. Both turn the spinner positions into a
 * SessionDescription, and Start hands it to the pose manager before opening the yoga transition
 * screen.
 */
package com.pelvevik.yoga.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelvevik.yoga.Analytics;
import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.Background;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.Practice;
import com.pelvevik.yoga.model.SessionDefinition;
import com.pelvevik.yoga.model.SessionDefinitionHead;
import com.pelvevik.yoga.model.SessionDescription;
import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.DurationType;
import com.pelvevik.yoga.model.types.SessionDefinitionDurationType;
import com.pelvevik.yoga.util.Resources;
import com.pelvevik.yoga.view.util.NinePatchBitmapFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class PracticeOptionsActivity extends BaseActivity {
    /**
     * Practice named by the intent extra. It is set once in onCreate and used for resource keys,
     * the session file name and preference keys.
     */
    private Practice practice;
    /**
     * Guards onResume so the session definition is loaded only on the first resume of this
     * instance.
     */
    private boolean loaded;
    /**
     * Head of the loaded session definition. It stays null until the background load finishes, and
     * both Start and Preview check for that.
     */
    private SessionDefinitionHead sessionDefinitionHead;
    /**
     * Unlocked backgrounds in spinner order; a position in the background spinner indexes straight
     * into this list.
     */
    private List<Background> backgrounds;

    /**
     * Cached list item height in pixels, shared by all instances; 0 means it has not been computed
     * yet.
     */
    private static float listPreferredItemHeight = 0.0f;

    /**
     * Plain string adapter that uses the platform's simple spinner layouts for both the closed
     * view and the drop-down view. The no-argument form gives an empty adapter, used as a
     * placeholder before loading.
     */
    private static class CustomArrayAdapter extends ArrayAdapter<String> {
        public CustomArrayAdapter(Context context) {
            this(context, new String[0]);
        }

        public CustomArrayAdapter(Context context, String[] values) {
            super(context, android.R.layout.simple_spinner_item, values);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        public CustomArrayAdapter(Context context, List<String> values) {
            super(context, android.R.layout.simple_spinner_item, values);
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }
    }

    /**
     * Shows each background's name with a thumbnail to its right in the drop-down list. Thumbnails
     * are built the first time a row is shown and cached by position, so the array length must
     * match the backgrounds list.
     */
    private class BackgroundAdapter extends CustomArrayAdapter {
        private final Drawable[] backgroundDrawables;

        public BackgroundAdapter(Context context, List<Background> backgrounds) {
            super(context, getBackgroundNames(backgrounds));

            this.backgroundDrawables = new Drawable[backgrounds.size()];
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);

            // create the bitmap
            if (this.backgroundDrawables[position] == null) {
                // Reads from the activity's backgrounds field rather than the constructor
                // argument. This works because the adapter is built from that same list.
                Background background = backgrounds.get(position);
                this.backgroundDrawables[position] = makeBackgroundDrawable(background);
            }

            // A TextView row gets the thumbnail as a right-hand compound drawable; any other row
            // view uses it as its whole background.
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                tv.setCompoundDrawablesWithIntrinsicBounds(null, null, this.backgroundDrawables[position], null);
            } else {
                view.setBackgroundDrawable(this.backgroundDrawables[position]);
            }

            return view;
        }

        private Drawable makeBackgroundDrawable(Background background) {
            Context context = PracticeOptionsActivity.this;
            // Thumbnail drawables follow the name pattern bg_<image name>_tn and are looked up by
            // name at run time.
            int resourceId = Resources.getResourceId(this.getContext(), "drawable", "bg_" + background.getBackgroundImageName() + "_tn");

            Bitmap sourceBitmap = BitmapFactory.decodeResource(context.getResources(), resourceId);
            int width = sourceBitmap.getWidth();
            int height = sourceBitmap.getHeight();

            // Thumbnails are capped at one list item's height. For example, if 48 dp converts to
            // 96 px, a 120-px-tall source is cropped to its top 96 rows, while its width is kept.
            int destinationHeight = (int) getListItemHeight(PracticeOptionsActivity.this);
            // A height of 0 or less means no cap, so the source height is used as is.
            if (0 < destinationHeight) {
                height = Math.min(height, destinationHeight);
            }

            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(sourceBitmap, 0, 0, null);

            // New backgrounds get a white New label, drawn on a stretched border image near the
            // right edge and centred vertically.
            if (background.isNew()) {
                int resource = R.drawable.timeline_property_border;
                Bitmap newbg = BitmapFactory.decodeResource(PracticeOptionsActivity.this.getResources(), resource);
                String label = "New";
                Rect labelBounds = new Rect();
                Paint paint = new Paint();
                paint.setTypeface(Typeface.DEFAULT);
                // Text size is half the border image height, so the label fits inside it.
                paint.setTextSize(newbg.getHeight() / 2);
                paint.setColor(Color.WHITE);
                paint.setAntiAlias(true);
                paint.getTextBounds(label, 0, label.length(), labelBounds);
                // v is the width kept on each side of the stretched middle. For example, a
                // 21-px-wide border gives v = 10, so the badge is the text width plus 20 px.
                int v = (newbg.getWidth() - 1) / 2;
                NinePatch newbgNinePatch = NinePatchBitmapFactory.createNinePatch(newbg, 0, v, 0, v, "newbg");
                int w = labelBounds.width() + v * 2;
                int h = newbg.getHeight();
                // The badge is as tall as the border image, centred on the canvas height, and
                // starts w pixels in from the right edge.
                Rect labelBackgroundBounds = new Rect(canvas.getWidth() - w, (canvas.getHeight() - h) / 2, canvas.getWidth() + v, (canvas.getHeight() + h) / 2);
                newbgNinePatch.draw(canvas, labelBackgroundBounds);
                // The text starts one and a half v in from the badge's left edge. Its baseline
                // sits half the text height below the centre, so the glyphs look centred.
                canvas.drawText(label, labelBackgroundBounds.left + 3 * v / 2, labelBackgroundBounds.centerY() + labelBounds.height() / 2, paint);
            }

            return new BitmapDrawable(getResources(), bitmap);
        }
    }

    /**
     * Computed from 48 dp on the first call and reused after that.
     */
    private static float getListItemHeight(Activity context) {
        if (listPreferredItemHeight == 0.0f) {
            listPreferredItemHeight = Resources.convertDpToPx(context, 48.0f);
        }
        return listPreferredItemHeight;
    }

    /**
     * Names are returned in list order, so spinner positions line up with the backgrounds list.
     */
    private static List<String> getBackgroundNames(List<Background> backgrounds) {
        List<String> options = new ArrayList<String>(backgrounds.size());
        for (Background background : backgrounds) {
            options.add(background.getName());
        }
        return options;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PoseManager poseManager = PoseManager.getInstance(this);

        String practiceName = getIntent().getStringExtra("practiceName");
        practice = poseManager.getPractice(practiceName);
        // Without a known practice there is nothing to configure, so the activity closes.
        if (practice == null) {
            finish();
        } else {
            backgrounds = poseManager.getUnlockedBackgrounds();

            setContentView(R.layout.practice_options);

            TextView title = (TextView) findViewById(R.id.practice_title);
            // Title and description come from string resources named after the practice with _name
            // and _description suffixes.
            title.setText(Resources.getString(this, practice.getName() + "_name"));

            TextView description = (TextView) findViewById(R.id.practice_description);
            description.setText(Resources.getString(this, practice.getName() + "_description"));

            final Spinner durationSpinner = (Spinner) findViewById(R.id.practice_duration_spinner);
            final Spinner difficultySpinner = (Spinner) findViewById(R.id.practice_difficulty_spinner);
            final Spinner backgroundSpinner = (Spinner) findViewById(R.id.practice_environment_spinner);
            Button startButton = (Button) findViewById(R.id.start_practice);

            // Empty adapters and disabled controls stay in place until the session definition
            // arrives in onResume. The Start button's check on sessionDefinitionHead covers any
            // tap in between.
            durationSpinner.setAdapter(new CustomArrayAdapter(this));
            difficultySpinner.setAdapter(new CustomArrayAdapter(this));
            backgroundSpinner.setAdapter(new CustomArrayAdapter(this));

            durationSpinner.setEnabled(false);
            difficultySpinner.setEnabled(false);
            backgroundSpinner.setEnabled(false);
            startButton.setEnabled(false);

            startButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (sessionDefinitionHead != null) {
                        final SessionDescription desc = getSessionDescription();

                        // The chosen session is stored in the pose manager before the next screen
                        // opens.
                        PoseManager.getInstance(PracticeOptionsActivity.this).loadInProgressSessionDescription(desc);

                        Analytics.event("Yoga", "Session started (" + desc.getDifficultyOption() + ")");

                        Intent intent = new Intent(PracticeOptionsActivity.this, TransitionActivity.TO_YOGA.class);
                        // FLAG_ACTIVITY_CLEAR_TASK exists from Honeycomb on. Together with
                        // NEW_TASK it starts the transition screen in a fresh task with the old
                        // back stack removed; older versions start it without these flags.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        }
                        startActivity(intent);

                        finish();
                        // Called right after finish, so closing uses a fade-in with no exit
                        // animation.
                        overridePendingTransition(android.R.anim.fade_in, R.anim.no_anim);
                    }
                }
            });

            loaded = false;
        }
    }

    /**
     * Turns the current spinner positions into a session description. It needs
     * sessionDefinitionHead to be set, and relies on each spinner's options being in the same
     * order as the enum or list that its position indexes.
     */
    private SessionDescription getSessionDescription() {
        final Spinner durationSpinner = (Spinner) findViewById(R.id.practice_duration_spinner);
        final Spinner difficultySpinner = (Spinner) findViewById(R.id.practice_difficulty_spinner);
        final Spinner backgroundSpinner = (Spinner) findViewById(R.id.practice_environment_spinner);

        final SessionDescription desc = new SessionDescription();
        desc.setPracticeName(practice.getName());
        if (sessionDefinitionHead.getDurationType() == SessionDefinitionDurationType.MINUTES) {
            // The duration position indexes DurationType.values() directly, so the duration
            // options must follow that enum's order.
            desc.setTimeOption(DurationType.values()[durationSpinner.getSelectedItemPosition()]);
        } else {
            // For repetition-based sessions, the spinner position itself is stored as the
            // repetition option, not the number shown.
            desc.setRepetitionOption(durationSpinner.getSelectedItemPosition());
        }
        // Difficulty works the same way, indexing DifficultyType.values().
        desc.setDifficultyOption(DifficultyType.values()[difficultySpinner.getSelectedItemPosition()]);
        desc.setBackgroundName(backgrounds.get(backgroundSpinner.getSelectedItemPosition()).getName());
        return desc;
    }

    @Override
    public void onResume() {
        super.onResume();

        // loaded is set before the task starts, so a quick second resume does not start another
        // load.
        if (!loaded) {
            loaded = true;

            new AsyncTask<Void, Void, SessionDefinition>() {
                @Override
                protected SessionDefinition doInBackground(Void... params) {
                    // The definition is read off the UI thread, from a file named after the
                    // practice with a .session suffix.
                    return SessionDefinition.load(PracticeOptionsActivity.this, practice.getName() + ".session");
                }

                @Override
                protected void onPostExecute(SessionDefinition sessionDefinition) {
                    final Spinner durationSpinner = (Spinner) findViewById(R.id.practice_duration_spinner);
                    final Spinner difficultySpinner = (Spinner) findViewById(R.id.practice_difficulty_spinner);
                    final Spinner backgroundSpinner = (Spinner) findViewById(R.id.practice_environment_spinner);
                    Button startButton = (Button) findViewById(R.id.start_practice);

                    // configure the duration, difficulty and background menus
                    sessionDefinitionHead = sessionDefinition.getHead();

                    TextView durationLabel = (TextView) findViewById(R.id.practice_duration_label);
                    // The label and the option text depend on whether the definition counts
                    // minutes or repetitions.
                    if (sessionDefinitionHead.getDurationType() == SessionDefinitionDurationType.MINUTES) {
                        durationLabel.setText(R.string.duration_);
                    } else {
                        durationLabel.setText(R.string.repetitions_);
                    }
                    ArrayList<String> durationOptions = new ArrayList<String>();
                    for (Float duration : sessionDefinitionHead.getDurations()) {
                        if (sessionDefinitionHead.getDurationType() == SessionDefinitionDurationType.MINUTES) {
                            // Durations are truncated to whole numbers for display, so 7.5 gives 7
                            // followed by the minutes string.
                            durationOptions.add(duration.intValue() + " " + getResources().getString(R.string.minutes));
                        } else {
                            durationOptions.add("" + duration.intValue());
                        }
                    }
                    durationSpinner.setAdapter(new CustomArrayAdapter(PracticeOptionsActivity.this, durationOptions));

                    List<String> difficultyOptions = new ArrayList<String>();
                    for (DifficultyType difficulty : sessionDefinitionHead.getDifficulties()) {
                        difficultyOptions.add(difficulty.getLocalizedString(PracticeOptionsActivity.this));
                    }
                    difficultySpinner.setAdapter(new CustomArrayAdapter(PracticeOptionsActivity.this, difficultyOptions));

                    // Replacing the placeholder adapters here means the spinner counts reflect the
                    // loaded options before any saved position is applied.
                    backgroundSpinner.setAdapter(new BackgroundAdapter(PracticeOptionsActivity.this, backgrounds));

                    // select the previous choices
                    final String programType = practice.getName().toUpperCase(Locale.getDefault());
                    // Preference keys append the practice name in upper case, so each practice
                    // keeps its own last choices.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PracticeOptionsActivity.this);
                    int durationPosition = prefs.getInt("lastOptionDuration" + programType, 0);
                    int difficultyPosition = prefs.getInt("lastOptionDifficulty" + programType, 0);
                    int backgroundPosition = prefs.getInt("lastOptionBackground" + programType, 0);
                    // A saved position is applied only when it fits the current option count. If
                    // the list has become shorter, the spinner keeps its first item.
                    if (0 <= durationPosition && durationPosition < durationSpinner.getCount()) {
                        durationSpinner.setSelection(durationPosition, false);
                    }
                    if (0 <= difficultyPosition && difficultyPosition < difficultySpinner.getCount()) {
                        difficultySpinner.setSelection(difficultyPosition, false);
                    }
                    if (0 <= backgroundPosition && backgroundPosition < backgroundSpinner.getCount()) {
                        backgroundSpinner.setSelection(backgroundPosition, false);
                    }

                    // A change on any spinner rewrites all three positions at once, keeping the
                    // saved set consistent.
                    AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(PracticeOptionsActivity.this).edit();
                            prefs.putInt("lastOptionDuration" + programType, durationSpinner.getSelectedItemPosition());
                            prefs.putInt("lastOptionDifficulty" + programType, difficultySpinner.getSelectedItemPosition());
                            prefs.putInt("lastOptionBackground" + programType, backgroundSpinner.getSelectedItemPosition());
                            prefs.apply();
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {
                        }
                    };

                    // The listener is attached after the saved selections are applied.
                    durationSpinner.setOnItemSelectedListener(listener);
                    difficultySpinner.setOnItemSelectedListener(listener);
                    backgroundSpinner.setOnItemSelectedListener(listener);

                    // Enabling comes last, once sessionDefinitionHead and all adapters are in
                    // place.
                    durationSpinner.setEnabled(true);
                    difficultySpinner.setEnabled(true);
                    backgroundSpinner.setEnabled(true);
                    startButton.setEnabled(true);
                }
            }.execute();
        }
    }

    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing home screen and removes this activity and
        // any others above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        finish();
    }

    /**
     * Menu item id for the preview action.
     */
    private static final int MENU_PREVIEW = 256;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem item;

        item = menu.add(Menu.NONE, MENU_PREVIEW, Menu.NONE, R.string.preview);
        // Always shown in the action bar, with an icon.
        MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        item.setIcon(R.drawable.ui_previewbutton);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;

        switch (item.getItemId()) {
            case MENU_PREVIEW: {
                // the session definition is loaded asynchronously
                if (sessionDefinitionHead == null) {
                    // Before loading finishes there is nothing to preview, so no intent is built
                    // and the press goes to the superclass.
                    break;
                }

                SessionDescription desc = getSessionDescription();

                // Preview receives the practice name and the time, difficulty and repetition
                // options as extras; the background choice is not passed.
                intent = new Intent(this, PracticePreviewActivity.class);
                intent.putExtra("practiceName", desc.getPracticeName());
                intent.putExtra("timeOption", desc.getTimeOption());
                intent.putExtra("difficultyOption", desc.getDifficultyOption());
                intent.putExtra("repetitionOption", desc.getRepetitionOption());
                break;
            }

            default: {
            }

        }

        if (intent != null) {
            startActivity(intent);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
