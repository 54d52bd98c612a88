/*
 * Shows a session's poses as a grid of thumbnails before the practice starts, with a hold duration
 * badge and loop brackets on each tile. onCreate reads the practice name and options from the
 * launching intent and builds a shared nine-patch for the duration badge. The first onResume loads
 * the session file in the background and turns it into print layout items for the grid adapter.
 * The adapter fills each tile, and setLoopMarker draws the start, middle or end piece of each
 * repeat bracket. A menu action opens KeyDialog, which explains the symbols.
 */
package com.pelvevik.yoga.view;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.HelperFunctions;
import com.pelvevik.yoga.model.PrecisePose;
import com.pelvevik.yoga.model.SessionDefinition;
import com.pelvevik.yoga.model.SessionPrintLayout;
import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.DurationType;
import com.pelvevik.yoga.model.types.SessionDefinitionDurationType;
import com.pelvevik.yoga.view.util.NinePatchBitmapFactory;

import java.util.List;

public class PracticePreviewActivity extends BaseActivity {
    /**
     * Menu item id used by onCreateOptionsMenu to add the key action and by onOptionsItemSelected
     * to recognise it.
     */
    private static final int MENU_KEY = 256;

    /**
     * Built once in onCreate and shared by every duration badge the adapter creates.
     */
    private NinePatch durationBackgroundNinePatch = null;
    private String practiceName = null;
    private DurationType timeOption = null;
    private DifficultyType difficultyOption = null;
    /**
     * -1 is the default when the intent carries no repetition count; it is passed on unchanged to
     * the print layout.
     */
    private int repetitionOption = -1;
    /**
     * Guards onResume so the session is loaded only once for this activity instance.
     */
    private boolean loaded = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        this.practiceName = intent.getStringExtra("practiceName");
        this.timeOption = (DurationType) intent.getSerializableExtra("timeOption");
        this.difficultyOption = (DifficultyType) intent.getSerializableExtra("difficultyOption");
        this.repetitionOption = intent.getIntExtra("repetitionOption", -1);

        // The name and both option enums are required to load and lay out the session; without
        // them the activity closes before inflating anything. A missing repetition count does not
        // close it.
        if (this.practiceName == null || this.timeOption == null || this.difficultyOption == null) {
            finish();
            return;
        }

        setContentView(R.layout.practice_preview_grid);

        Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.timeline_property_border_print);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // The split points are the bitmap's centre, so only the middle row and column stretch. For
        // a 21x15 bitmap the arguments are 7, 10, 7 and 10.
        this.durationBackgroundNinePatch = NinePatchBitmapFactory.createNinePatch(bitmap, height / 2, width / 2, height - (height / 2) - 1, width - (width / 2) - 1, "timeline_property_border_print");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!this.loaded) {
            // Reads the session file off the main thread; onPostExecute then runs on the main
            // thread, where the grid can be touched.
            new AsyncTask<Void, Void, SessionDefinition>() {
                @Override
                protected SessionDefinition doInBackground(Void... params) {
                    // The session file name is the practice name plus ".session".
                    return SessionDefinition.load(PracticePreviewActivity.this, PracticePreviewActivity.this.practiceName + ".session");
                }

                @Override
                protected void onPostExecute(SessionDefinition sessionDefinition) {
                    // The last argument is true only when the session header measures its duration
                    // in minutes.
                    SessionPrintLayout sessionPrintLayout = sessionDefinition.createSessionPrintLayout(PracticePreviewActivity.this, PracticePreviewActivity.this.timeOption, PracticePreviewActivity.this.repetitionOption, PracticePreviewActivity.this.difficultyOption, sessionDefinition.getHead().getDurationType() == SessionDefinitionDurationType.MINUTES);

                    GridView gridView = (GridView) findViewById(R.id.gridview);
                    gridView.setAdapter(new PracticePreviewGridAdapter(PracticePreviewActivity.this, sessionPrintLayout.getItems()));
                }
            }.execute();

            // Set as soon as the task starts rather than when it finishes, so a resume during
            // loading does not start a second load.
            this.loaded = true;
        }
    }

    //-------------------------------------------------------------------------------------------------

    private class PracticePreviewGridAdapter extends ArrayAdapter<SessionPrintLayout.Item> {
        public PracticePreviewGridAdapter(Context context, List<SessionPrintLayout.Item> objects) {
            super(context, 0, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Check if an existing view is being reused, otherwise inflate the view.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.practice_preview_grid_item, parent, false);
            }

            SessionPrintLayout.Item item = getItem(position);
            PrecisePose precisePose = item.getPrecisePose();

            // The icon view is used without a null check, so every tile layout needs R.id.icon.
            // The label is optional.
            ImageView iv = (ImageView) convertView.findViewById(R.id.icon);
            iv.setImageResource(precisePose.getPose().getPoseThumbnail(getContext()));

            TextView label = (TextView) convertView.findViewById(R.id.label);
            if (label != null) {
                label.setText(precisePose.getPose().getLocalizedName(getContext()));
            }

            View durationContainer = convertView.findViewById(R.id.duration_container);
            // A hold duration of 1 gets no badge, and the container is hidden again on recycled
            // tiles that showed one before.
            if (item.getHoldDuration() != 1) { // Show duration only if it is not 1.
                durationContainer.setVisibility(View.VISIBLE);
                TextView durationLabel = (TextView) durationContainer.findViewById(R.id.duration_label);
                ImageView durationBg = (ImageView) durationContainer.findViewById(R.id.duration_bg);
                // A recycled tile keeps its badge drawable, so a new NinePatchDrawable is created
                // only for views that do not have one yet.
                if (!(durationBg.getDrawable() instanceof NinePatchDrawable)) {
                    durationBg.setImageDrawable(new NinePatchDrawable(PracticePreviewActivity.this.getResources(), PracticePreviewActivity.this.durationBackgroundNinePatch));
                }
                durationLabel.setText(HelperFunctions.convertDurationValueToString(item.getHoldDuration()));
            } else {
                durationContainer.setVisibility(View.GONE);
            }

            View loopMarker1 = convertView.findViewById(R.id.loop_marker_1);
            // Each tile has two bracket slots, fed from loop marker indices 0 and 1; a null marker
            // hides its slot.
            setLoopMarker(loopMarker1, item.getLoopMarker(0));

            View loopMarker2 = convertView.findViewById(R.id.loop_marker_2);
            setLoopMarker(loopMarker2, item.getLoopMarker(1));

            return convertView;
        }
    }

    //-------------------------------------------------------------------------------------------------

    private static void setLoopMarker(View loopMarker, SessionPrintLayout.LoopMarker loopMarkerData) {
        if (loopMarkerData == null) {
            loopMarker.setVisibility(View.GONE);
        } else {
            loopMarker.setVisibility(View.VISIBLE);

            View leftMarker = loopMarker.findViewById(R.id.loop_marker_left);
            TextView leftMarkerText = (TextView) loopMarker.findViewById(R.id.loop_marker_left_text);
            View middleMarker = loopMarker.findViewById(R.id.loop_marker_middle);
            View rightMarker = loopMarker.findViewById(R.id.loop_marker_right);

            switch (loopMarkerData.getLoopPosition()) {
                case START:
                    leftMarker.setVisibility(View.VISIBLE);
                    middleMarker.setVisibility(View.VISIBLE);
                    rightMarker.setVisibility(View.GONE);
                    // The alternate left cap marks loops where isSwitchSide() is true.
                    leftMarker.setBackgroundResource(loopMarkerData.isSwitchSide() ? R.drawable.timeline_loop_border_print_left_alternate : R.drawable.timeline_loop_border_print_left);
                    leftMarkerText.setText("" + loopMarkerData.getRepeatCount());
                    break;

                case MIDDLE:
                    leftMarker.setVisibility(View.GONE);
                    middleMarker.setVisibility(View.VISIBLE);
                    rightMarker.setVisibility(View.GONE);
                    break;

                case END:
                    leftMarker.setVisibility(View.GONE);
                    middleMarker.setVisibility(View.VISIBLE);
                    rightMarker.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two actions handled here; any other item is passed to the
        // superclass, which decides the result.
        boolean ret = true;

        // Handle item selection
        switch (item.getItemId()) {
            case MENU_KEY:
                FragmentManager fm = getSupportFragmentManager();
                KeyDialog keyDialog = new KeyDialog();
                // The tag names the fragment in the support fragment manager.
                keyDialog.show(fm, "practice_preview_key");
                break;

            case android.R.id.home:
                onBackPressed();
                break;

            default:
                ret = super.onOptionsItemSelected(item);
        }

        return ret;
    }

    //-------------------------------------------------------------------------------------------------

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItem keyItem = menu.add(Menu.NONE, MENU_KEY, Menu.NONE, R.string.key);
        // Keeps the key action in the action bar instead of the overflow menu.
        MenuItemCompat.setShowAsAction(keyItem, MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    //-------------------------------------------------------------------------------------------------

    public static class KeyDialog extends DialogFragment {
        @Override
        public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.practice_preview_key, container);

            final Dialog dialog = this.getDialog();
            // Runs in onCreateView, before the fragment's view is set as the dialog's content,
            // which is when a window feature can still be requested.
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
