/*
 * Shows the pose dictionary as a RecyclerView laid out by SuperSLIM. The user can search it, sort
 * it, and switch it between grid and list form. The activity keeps the current filter term, sort
 * method and mode. Each switch builds a new adapter and replays the filter and sort on it, so the
 * user's choices carry over. Each adapter copies the poses not excluded from the dictionary once,
 * narrows them with a Filter, and rebuilds a flat item list with section headers whenever the sort
 * or filter result changes. Tapping a pose opens PoseDetailActivity, and grid mode defers image
 * loads while the list scrolls fast.
 */
package com.pelvevik.yoga.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.util.Pair;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SearchViewCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.Pose;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.model.types.CategoryType;
import com.pelvevik.yoga.model.types.DifficultyType;
import com.pelvevik.yoga.model.types.SubCategoryType;
import com.pelvevik.yoga.util.Objects;
import com.pelvevik.yoga.util.Resources;
import com.pelvevik.yoga.view.util.BitmapLoader;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;
import com.tonicartos.superslim.LinearSLM;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class PoseDictionaryActivity extends BaseActivity {
    /**
     * Ids for the two menu entries that onOptionsItemSelected handles itself; every other id is
     * passed to the superclass.
     */
    private static final int MENU_SORT = 256;
    private static final int MENU_TOGGLE_GRID_LIST = 257;

    private RecyclerView recyclerView;
    /**
     * Null means no filter; SearchFilter treats null and the empty string alike.
     */
    private String filterTerm = null;
    private SortMethod sortMethod = SortMethod.NAME;
    /**
     * False means grid mode, which onCreate selects at startup.
     */
    private boolean listMode;
    /**
     * Written by the scroll listener and read by PoseGridAdapter.onBindViewHolder to decide
     * whether image loads should be deferred.
     */
    private boolean isFlinging;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pose_dictionary);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LayoutManager(this));
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Measures each scroll callback in dp so the threshold does not depend on screen
                // density; a step of 100 dp or more sets the flag and any smaller step clears it,
                // so the flag reflects only the latest step.
                float dist = Resources.convertPxToDp(PoseDictionaryActivity.this, Math.abs(dy));
                PoseDictionaryActivity.this.isFlinging = dist >= 100;
            }
        });

        // Creates the first adapter, a grid one; it must run after recyclerView and its layout
        // manager are set up.
        setListMode(false);
    }

    /**
     * Stores the term so a later setListMode can replay it, then hands it to the adapter's Filter;
     * the visible list changes only when the filter publishes its results.
     */
    private void setFilterTerm(String filterTerm) {
        this.filterTerm = filterTerm;
        PoseListAdapter adapter = ((PoseListAdapter) recyclerView.getAdapter());
        if (adapter != null)
            adapter.getFilter().filter(filterTerm);
    }

    /**
     * Stored here as well so a new adapter built by setListMode starts with the same order.
     */
    private void setSortMethod(SortMethod sortMethod) {
        this.sortMethod = sortMethod;
        PoseListAdapter adapter = ((PoseListAdapter) recyclerView.getAdapter());
        if (adapter != null) {
            adapter.setSortMethod(sortMethod);
            scrollToTop();
        }
    }

    /**
     * Builds a fresh adapter for the mode. The filter runs asynchronously, so setSortMethod first
     * orders the unfiltered poses; when the filtered result arrives, publishResults re-sorts it
     * with the adapter's stored method.
     */
    private void setListMode(boolean listMode) {
        this.listMode = listMode;
        // PoseGridAdapter extends PoseListAdapter, so one variable holds either mode.
        PoseListAdapter adapter = listMode ? new PoseListAdapter() : new PoseGridAdapter();
        adapter.getFilter().filter(filterTerm);
        adapter.setSortMethod(sortMethod);
        recyclerView.setAdapter(adapter);
    }

    /**
     * Setting the same adapter again makes RecyclerView drop its current views before the jump to
     * position 0, so the re-sorted sections are laid out from scratch.
     */
    private void scrollToTop() {
        recyclerView.setAdapter(recyclerView.getAdapter());
        recyclerView.scrollToPosition(0);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // May return null when no search view is available; in that case the menu simply has no
        // search entry.
        View searchView = SearchViewCompat.newSearchView(this);
        if (searchView != null) {
            SearchViewCompat.setQueryHint(searchView, getResources().getString(R.string.search));
            MenuItem item = menu.add(R.string.search).setIcon(R.drawable.ic_search_white_24dp);
            MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
            MenuItemCompat.setActionView(item, searchView);
            SearchViewCompat.setOnQueryTextListener(searchView, new SearchViewCompat.OnQueryTextListenerCompat() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // A submit reuses the change handling, then removes focus from the search
                    // field.
                    boolean ret = this.onQueryTextChange(query);
                    searchView.clearFocus();
                    return ret;
                }

                @Override
                public boolean onQueryTextChange(String val) {
                    // Filters on every change of the query text, not only on submit.
                    PoseDictionaryActivity.this.setFilterTerm(val);
                    return true;
                }
            });
        }

        // The title given here is provisional; setupToggleMenuItem replaces the title and icon to
        // match the current mode.
        MenuItem toggleGridListItem = menu.add(Menu.NONE, MENU_TOGGLE_GRID_LIST, Menu.NONE,
                R.string.view_list);
        setupToggleMenuItem(toggleGridListItem);
        MenuItemCompat.setShowAsAction(toggleGridListItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);

        MenuItem sortItem = menu.add(Menu.NONE, MENU_SORT, Menu.NONE, R.string.sort)
                .setIcon(R.drawable.ic_sort_by_alpha_white_24dp);
        MenuItemCompat.setShowAsAction(sortItem, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the two custom ids are consumed here; anything else falls through to the superclass
        // result.
        boolean handled = true;
        switch (item.getItemId()) {
            case MENU_SORT:
                showSortDialog();
                break;

            case MENU_TOGGLE_GRID_LIST:
                toggleGridList(item);
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Labels the item with the mode the user would switch to: in list mode it offers the grid, and
     * in grid mode it offers the list.
     */
    private void setupToggleMenuItem(MenuItem item) {
        if (listMode) {
            item.setTitle(R.string.view_grid);
            item.setIcon(R.drawable.ic_view_module_white_24dp);
        } else {
            item.setTitle(R.string.view_list);
            item.setIcon(R.drawable.ic_view_headline_white_24dp);
        }
    }

    /**
     * Receives the menu item so it can relabel it after the mode flips.
     */
    private void toggleGridList(MenuItem item) {
        setListMode(!listMode);
        setupToggleMenuItem(item);
    }

    private void showSortDialog() {
        android.content.res.Resources r = getResources();
        // The order must match the SortMethod declaration order, because the checked row is
        // sortMethod.ordinal() and a choice maps back through SortMethod.values()[which].
        String[] items = new String[] {
                r.getString(R.string.name),
                r.getString(R.string.category),
                r.getString(R.string.subcategory),
                r.getString(R.string.difficulty),
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(true);
        builder.setTitle(R.string.sort_by);
        builder.setSingleChoiceItems(items, sortMethod.ordinal(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The dialog closes as soon as a choice is made, with no confirm button.
                PoseDictionaryActivity.this.setSortMethod(SortMethod.values()[which]);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The pose is passed by name only. On Lollipop and later, the tapped image is shared under
     * PoseDetailActivity.EXTRA_IMAGE_VIEW, and the status and navigation bar backgrounds are added
     * when the decor view has them. On older versions the bundle stays empty and the activity
     * starts without a transition.
     */
    private static void showDetail(Activity activity, View transitionView, Pose pose) {
        Intent intent = new Intent(activity, PoseDetailActivity.class);
        intent.putExtra("com.pelvevik.yoga.pose", pose.getName());

        Bundle bundle = new Bundle();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            View decor = activity.getWindow().getDecorView();
            View statusBar = decor.findViewById(android.R.id.statusBarBackground);
            View navBar = decor.findViewById(android.R.id.navigationBarBackground);

            List<Pair<View, String>> sharedElementsList = new ArrayList<Pair<View, String>>();
            if (transitionView != null)
                sharedElementsList.add(Pair.create(transitionView, PoseDetailActivity.EXTRA_IMAGE_VIEW));
            if (statusBar != null)
                sharedElementsList.add(Pair.create(statusBar, Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
            if (navBar != null)
                sharedElementsList.add(Pair.create(navBar, Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
            @SuppressWarnings("unchecked")
            Pair<View, String>[] sharedElements = new Pair[sharedElementsList.size()];
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(activity,
                    sharedElementsList.toArray(sharedElements));
            bundle = options.toBundle();
        }

        ActivityCompat.startActivity(activity, intent, bundle);
    }

    /**
     * One holder type serves headers and poses. The views missing from a layout come back as null,
     * which is why the grid bind checks nameView and subTextView. delayedLoader holds a pending
     * deferred image load so onViewRecycled can cancel it.
     */
    private static class PoseViewHolder extends RecyclerView.ViewHolder {
        public final ImageView imageView;
        public final TextView nameView;
        public final TextView subTextView;
        public final TextView categoryView;
        public final TextView subCategoryView;
        public Runnable delayedLoader;

        public PoseViewHolder(View itemView) {
            super(itemView);
            imageView = (ImageView) itemView.findViewById(R.id.icon);
            nameView = (TextView) itemView.findViewById(R.id.localizedName);
            subTextView = (TextView) itemView.findViewById(R.id.sanskritName);
            categoryView = (TextView) itemView.findViewById(R.id.category);
            subCategoryView = (TextView) itemView.findViewById(R.id.subcategory);
        }

        /**
         * Values returned by getItemViewType and checked in onCreateViewHolder to pick the layout.
         */
        public static final int TYPE_VIEW = 0;
        public static final int TYPE_HEADER = 1;
    }

    /**
     * A row of the flat list, holding either a pose or a header string, never both.
     * sectionFirstPosition is the adapter position of its section's header, or 0 in name order,
     * which has no headers.
     */
    private static class Item {
        final Pose pose;
        final String header;
        final int sectionFirstPosition;

        public Item(Pose pose, int sectionFirstPosition) {
            this.pose = pose;
            header = null;
            this.sectionFirstPosition = sectionFirstPosition;
        }

        public Item(String header, int sectionFirstPosition) {
            pose = null;
            this.header = header;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }

    private class PoseListAdapter extends RecyclerView.Adapter<PoseViewHolder> implements Filterable {
        /**
         * Used only by PoseGridAdapter; list rows set thumbnails directly.
         */
        protected final BitmapLoader bitmapLoader = new BitmapLoader(PoseDictionaryActivity.this);
        /**
         * Poses that haven't been filtered out.
         */
        private final List<Pose> srcPoses;
        /**
         * All items, after sorting and adding section headers.
         */
        private List<Item> items;

        /**
         * Used as the whole order for NAME and as the tie-breaker within a section for the other
         * sort methods.
         */
        private final Comparator<Pose> defaultComparator = Pose.createLocaizedSortNameComparator(PoseDictionaryActivity.this);
        /**
         * On tablets, pose rows in list mode also show the category and subcategory.
         */
        private final boolean isTablet = Resources.isTablet(PoseDictionaryActivity.this);

        private Filter filter;
        /**
         * Mutable working list that is sorted in place; publishResults replaces it with a fresh
         * list on each filter result.
         */
        private List<Pose> filteredPoses;
        /**
         * Starts null so that the constructor's first setSortMethod counts as a change.
         */
        private SortMethod sortMethod;

        public PoseListAdapter() {
            PoseManager poseManager = PoseManager.getInstance(PoseDictionaryActivity.this);
            List<Pose> allPoses = poseManager.getPoses();
            List<Pose> includedPoses = new ArrayList<Pose>();
            for (Pose p : allPoses) {
                if (p.isExcludeFromDictionary()) continue;

                includedPoses.add(p);
            }
            // The filter always starts again from this unchanging set, so deleting characters from
            // the query widens the result again.
            srcPoses = Objects.immutableList(includedPoses);
            filteredPoses = new ArrayList<Pose>(srcPoses);

            setSortMethod(SortMethod.NAME);
        }

        /**
         * Sorts filteredPoses in place and rebuilds items from scratch. It notifies only when the
         * method itself changes; publishResults, which changes the data with the same method,
         * notifies on its own.
         */
        public void setSortMethod(SortMethod sortMethod) {
            Activity context = PoseDictionaryActivity.this;
            boolean shouldNotify = this.sortMethod != sortMethod;

            this.sortMethod = sortMethod;
            this.items = new ArrayList<Item>();

            switch (sortMethod) {
                case CATEGORY: {
                    Collections.sort(filteredPoses, new Comparator<Pose>() {
                        @Override
                        public int compare(Pose p1, Pose p2) {
                            // Ordinals are small, so the subtraction cannot overflow.
                            int ret = p1.getCategory().ordinal() - p2.getCategory().ordinal();
                            if (ret == 0) ret = defaultComparator.compare(p1, p2);

                            return ret;
                        }
                    });

                    // Because the poses are sorted by category, each category appears as one run
                    // and gets exactly one header. For example, poses A and B in the first
                    // category and C in the second give: header at 0, A(0), B(0), header at 3,
                    // C(3).
                    CategoryType category = null;
                    int sectionPosition = 0;
                    for (Pose pose : filteredPoses) {
                        if (category != pose.getCategory()) {
                            category = pose.getCategory();
                            sectionPosition = items.size();
                            items.add(new Item(category.getLocalizedString(context), sectionPosition));
                        }

                        items.add(new Item(pose, sectionPosition));
                    }
                }
                    break;

                case SUBCATEGORY: {
                    Collections.sort(filteredPoses, new Comparator<Pose>() {
                        @Override
                        public int compare(Pose p1, Pose p2) {
                            int ret = p1.getSubcategory().ordinal() - p2.getSubcategory().ordinal();
                            if (ret == 0) {
                                ret = defaultComparator.compare(p1, p2);
                            }

                            return ret;
                        }
                    });

                    // Build list with subcategory section headers
                    SubCategoryType subcategory = null;
                    int sectionPosition = 0;

                    for (Pose pose : filteredPoses) {
                        if (subcategory != pose.getSubcategory()) {

                            subcategory = pose.getSubcategory();
                            sectionPosition = items.size();
                            items.add(new Item(subcategory.getLocalizedString(context), sectionPosition));
                        }

                        items.add(new Item(pose, sectionPosition));
                    }
                }
                    break;

                case DIFFICULTY: {
                    Collections.sort(filteredPoses, new Comparator<Pose>() {
                        @Override
                        public int compare(Pose p1, Pose p2) {
                            int ret = p1.getDifficulty().ordinal() - p2.getDifficulty().ordinal();
                            if (ret == 0) ret = defaultComparator.compare(p1, p2);

                            return ret;
                        }
                    });

                    // Build list with difficulty section headers
                    DifficultyType difficulty = null;
                    int sectionPosition = 0;
                    for (Pose pose : filteredPoses) {
                        if (difficulty != pose.getDifficulty()) {
                            difficulty = pose.getDifficulty();
                            sectionPosition = items.size();
                            items.add(new Item(difficulty.getLocalizedString(context),
                                    sectionPosition));
                        }
                        items.add(new Item(pose, sectionPosition));
                    }
                }
                    break;

                // Name order gives a single section with no headers, so every item has first
                // position 0.
                case NAME:
                default:
                    Collections.sort(filteredPoses, defaultComparator);
                    for (Pose pose : filteredPoses) {
                        items.add(new Item(pose, 0));
                    }
                    break;
            }

            if (shouldNotify) {
                notifyDataSetChanged();
            }
        }

        @Override
        public Filter getFilter() {
            if (filter == null) filter = new SearchFilter();

            return filter;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        public Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public PoseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            // Header rows and pose rows use different layouts, chosen by the type from
            // getItemViewType.
            if (viewType == PoseViewHolder.TYPE_HEADER) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.pose_dictionary_list_item_header, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.pose_dictionary_list_item, parent, false);
            }

            // Every section in list mode is laid out linearly.
            GridSLM.LayoutParams params = GridSLM.LayoutParams.from(view.getLayoutParams());
            params.setSlm(LinearSLM.ID);
            view.setLayoutParams(params);

            PoseViewHolder viewHolder = new PoseViewHolder(view);
            // The category views are made visible only for pose rows on tablets, which matches the
            // condition onBindViewHolder uses to fill them.
            if (isTablet && viewType != PoseViewHolder.TYPE_HEADER) {
                viewHolder.categoryView.setVisibility(View.VISIBLE);
                viewHolder.subCategoryView.setVisibility(View.VISIBLE);
            }

            return viewHolder;
        }

        @Override
        public int getItemViewType(int position) {
            Item item = getItem(position);
            // A null pose marks a header item.
            return item.pose == null ? PoseViewHolder.TYPE_HEADER : PoseViewHolder.TYPE_VIEW;
        }

        @Override
        public void onBindViewHolder(PoseViewHolder view, int position) {
            Activity context = PoseDictionaryActivity.this;

            Item item = getItem(position);
            final Pose pose = item.pose;
            GridSLM.LayoutParams params = (GridSLM.LayoutParams) view.itemView.getLayoutParams();
            // Tells SuperSLIM which section this row belongs to and whether it is that section's
            // header.
            params.setFirstPosition(item.sectionFirstPosition);

            if (pose == null) {
                params.isHeader = true;
                view.nameView.setText(item.header);
            } else {
                params.isHeader = false;
                // List rows always use the thumbnail, set synchronously, with no deferred loading.
                view.imageView.setImageResource(pose.getPoseThumbnail(context));
                view.nameView.setText(pose.getLocalizedSortName(context));
                view.subTextView.setText(pose.getSanskritName());

                if (isTablet) {
                    view.categoryView.setText(pose.getCategory().getLocalizedStringId());
                    view.subCategoryView.setText(pose.getSubcategory().getLocalizedStringId());
                }

                // The listener is set again on every bind, so a recycled view opens the pose it
                // currently shows.
                view.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetail(PoseDictionaryActivity.this, view.imageView, pose);
                    }
                });
            }
        }

        private class SearchFilter extends Filter {
            /**
             * Starts as the empty string, so filtering a fresh adapter with an empty or null term
             * returns null and keeps the constructor's full list.
             */
            private String lastFilterTerm = "";

            private String toLowerCase(CharSequence term) {
                return term == null ? "" : term.toString().toLowerCase().trim();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String filterTerm = constraint == null ? "" : constraint.toString();
                // Returning null for a repeated term makes publishResults skip any work.
                if (filterTerm.equals(lastFilterTerm)) return null;

                FilterResults result = new FilterResults();
                lastFilterTerm = filterTerm;
                if (filterTerm.length() == 0) {
                    result.count = srcPoses.size();
                    result.values = new ArrayList<Pose>(srcPoses);
                } else {
                    filterTerm = lastFilterTerm;

                    // Splits on whitespace runs. A leading space yields an empty first term, as in
                    // " tree pose" giving "", "tree" and "pose"; poseMatchesSearchTerm counts an
                    // empty term as matched.
                    String[] terms = filterTerm.split("\\s+");
                    for (int i = 0; i < terms.length; i++) {
                        terms[i] = stripAccents(toLowerCase(terms[i]));
                    }

                    ArrayList<Pose> newList = new ArrayList<Pose>();
                    // Always scans srcPoses rather than the previous result.
                    for (Pose pose : srcPoses) {
                        if (poseMatchesSearchTerm(pose, terms)) {
                            newList.add(pose);
                        }
                    }
                    result.count = newList.size();
                    result.values = newList;
                }

                return result;
            }

            private String stripAccents(String input) {
                if (input == null || input.length() == 0)
                    return "";
                // NFD splits an accented letter into its base letter plus combining marks;
                // removing the marks turns "é" into "e", so accented and plain spellings match.
                String str = Normalizer.normalize(input, Normalizer.Form.NFD);
                return str.replaceAll("\\p{M}", "");
            }

            /**
             * Every search term must appear somewhere, in the accent-stripped localized or
             * Sanskrit name or any alt name. Each term counts once, since the alt-name loop stops
             * at the first hit. Terms may match different fields, so "warrior ii" needs both words
             * but not in one name.
             */
            private boolean poseMatchesSearchTerm(Pose pose, String[] searchTerms) {
                Activity context = PoseDictionaryActivity.this;
                String localizedName = stripAccents(toLowerCase(pose.getLocalizedName(context)));
                String sanskritName = stripAccents(toLowerCase(pose.getSanskritName()));
                String[] altNames = pose.getAltNames(context);

                // Counts down once per satisfied term; a pose matches only if the count reaches
                // exactly 0.
                int wordsLeftToMatch = searchTerms.length;
                for (String word : searchTerms) {
                    if (word == null || word.length() == 0) {
                        wordsLeftToMatch--;
                        continue;
                    }

                    if (toLowerCase(localizedName).contains(word) || sanskritName.contains(word)) {
                        wordsLeftToMatch--;
                        continue;
                    }

                    // Check alt names
                    for (String name : altNames) {
                        name = stripAccents(toLowerCase(name));
                        if (name.contains(word)) {
                            wordsLeftToMatch--;
                            break;
                        }
                    }
                }

                return wordsLeftToMatch == 0;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                if (results != null) {
                    // performFiltering always stores an ArrayList of poses here. publishResults
                    // runs on the UI thread, so items are rebuilt there through setSortMethod. The
                    // notify is unconditional because setSortMethod does not notify when the
                    // method is unchanged.
                    filteredPoses = (List<Pose>) results.values;
                    setSortMethod(sortMethod);
                    notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Grid form of the dictionary: pose rows are laid out in fixed-width columns, and their images
     * go through bitmapLoader, with loads deferred while the list moves fast.
     */
    private class PoseGridAdapter extends PoseListAdapter {
        private final Handler handler = new Handler();
        /**
         * A maximum heap of 32 MiB (33,554,432 bytes) or less counts as low, and grid cells then
         * use thumbnails instead of full pose images.
         */
        private final boolean isLowHeapSize = Runtime.getRuntime().maxMemory() <= 32 * 1024 * 1024;
        private final int columnWidth = getResources().getDimensionPixelSize(R.dimen.pose_grid_column_width);

        public PoseGridAdapter() {
            super();
        }

        @Override
        public PoseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;

            if (viewType == PoseViewHolder.TYPE_HEADER) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.pose_dictionary_list_item_header, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.pose_dictionary_grid_item, parent, false);
            }

            // Every section, headers included, uses the grid layout with the fixed column width
            // from resources.
            GridSLM.LayoutParams params = GridSLM.LayoutParams.from(view.getLayoutParams());
            params.setColumnWidth(columnWidth);
            params.setSlm(GridSLM.ID);
            view.setLayoutParams(params);

            return new PoseViewHolder(view);
        }

        /**
         * Cancels both an in-flight load and a pending deferred one, so a recycled cell never
         * receives the image of the pose it showed before.
         */
        @Override
        public void onViewRecycled(PoseViewHolder view) {
            if (view.imageView != null) {
                bitmapLoader.cancelLoad(view.imageView);
                view.imageView.setImageDrawable(null);
            }

            if (view.delayedLoader != null) {
                handler.removeCallbacks(view.delayedLoader);
                view.delayedLoader = null;
            }
        }

        @Override
        public void onBindViewHolder(PoseViewHolder view, int position) {
            Activity context = PoseDictionaryActivity.this;

            Item item = getItem(position);
            final Pose pose = item.pose;
            GridSLM.LayoutParams params = (GridSLM.LayoutParams) view.itemView.getLayoutParams();
            params.setFirstPosition(item.sectionFirstPosition);

            if (pose == null) {
                params.isHeader = true;
                view.nameView.setText(item.header);
            } else {
                params.isHeader = false;

                // With both text views present on Ice Cream Sandwich MR1 or later, a low heap
                // selects the thumbnail at extra-high density and an ample heap selects the full
                // image at medium density. All other cases use the thumbnail, with density left at
                // 0.
                int resId;
                int density = 0;
                if (view.nameView != null && view.subTextView != null) {
                    view.nameView.setText(pose.getLocalizedSortName(context));
                    view.subTextView.setText(pose.getSanskritName());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                        if (isLowHeapSize) {
                            resId = pose.getPoseThumbnail(context);
                            density = DisplayMetrics.DENSITY_XHIGH;
                        } else {
                            resId = pose.getPoseImageId(context);
                            density = DisplayMetrics.DENSITY_MEDIUM;
                        }
                    } else {
                        resId = pose.getPoseThumbnail(context);
                    }
                } else {
                    resId = pose.getPoseThumbnail(context);
                }

                // While flinging, only the cache is tried. On a miss the cell is cleared and the
                // full load is posted 250 ms later, and onViewRecycled removes that post if the
                // cell scrolls away first.
                if (isFlinging) {
                    boolean loaded = bitmapLoader.loadFromCacheForDensity(view.imageView, resId, density);
                    if (!loaded) {
                        view.imageView.setImageDrawable(null);
                        final int finalImageId = resId;
                        final int finalDensity = density;
                        view.delayedLoader = new Runnable() {
                            @Override
                            public void run() {
                                bitmapLoader.loadForDensity(view.imageView, finalImageId, finalDensity);
                            }
                        };
                        handler.postDelayed(view.delayedLoader, 250);
                    }
                } else {
                    bitmapLoader.loadForDensity(view.imageView, resId, density);
                }

                view.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showDetail(PoseDictionaryActivity.this, view.imageView, pose);
                    }
                });
            }
        }
    }

    /**
     * The declaration order is also the row order in the sort dialog, which maps rows to values by
     * ordinal.
     */
    private enum SortMethod {
        NAME,
        CATEGORY,
        SUBCATEGORY,
        DIFFICULTY;
    }
}
