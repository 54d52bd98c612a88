/*
 * Lists every background in a grid, grouped into sections of three under "Level N" headers and
 * laid out by the SuperSLiM grid manager. The adapter flattens the backgrounds into one list of
 * header items and background items, each holding the position of its section header. It binds
 * thumbnails through a soft-reference cache keyed by resource id. Locked special backgrounds stay
 * behind a cover image and shake when tapped until every non-special background is unlocked. Other
 * tiles open StoreBackgroundDetailActivity for a result, with a shared-element transition on
 * Lollipop and later. StoreActivity calls refresh after an unlock so the tiles rebind with their
 * new state.
 */
package com.pelvevik.yoga.view.store;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.Fragment;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvevik.yoga.R;
import com.pelvevik.yoga.model.Background;
import com.pelvevik.yoga.model.PoseManager;
import com.pelvevik.yoga.util.Resources;
import com.pelvevik.yoga.view.YogaBitmapLoader;
import com.tonicartos.superslim.GridSLM;
import com.tonicartos.superslim.LayoutManager;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

public class StoreBackgroundFragment extends Fragment {

    /**
     * Null until onCreateView runs; refresh checks for this, so it can be called before the view
     * exists.
     */
    private RecyclerView recyclerView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.store_background_grid, container, false);

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LayoutManager(getActivity()));
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(new BackgroundGridAdapter(getActivity()));

        return rootView;
    }

    public void refresh() {
        if (recyclerView != null) {
            // Rebinds every row. The item list is built once in the adapter constructor, so this
            // updates lock state and images but not which backgrounds are listed.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Static, so it holds its own Activity reference instead of reaching the fragment.
     */
    private static class BackgroundGridAdapter extends
            RecyclerView.Adapter<BackgroundViewHolder> {

        private final Activity context;

        /**
         * The list PoseManager returns; lock state is read from these objects again on each bind.
         */
        private final List<Background> backgrounds;

        /**
         * Flattened rows, headers and backgrounds, in display order.
         */
        private final List<Item> items;

        private int columnWidth;

        /**
         * One cache entry per drawable resource id, so tiles that resolve to the same image share
         * one bitmap holder.
         */
        private final SparseArray<BackgroundImageCache> cache = new SparseArray<BackgroundImageCache>();

        public BackgroundGridAdapter(Activity context) {
            this.context = context;

            PoseManager poseManager = PoseManager.getInstance(context);
            backgrounds = poseManager.getAllBackgrounds();

            columnWidth = context.getResources().getDimensionPixelSize(
                    R.dimen.store_background_column_width);

            int sectionPosition = 0;

            items = new ArrayList<Item>();
            for (int i = 0; i < backgrounds.size(); i++) {
                // A new section starts at every third background. Example with 7 backgrounds:
                // "Level 1" at 0, backgrounds 0-2 at 1-3, "Level 2" at 4, backgrounds 3-5 at 5-7,
                // "Level 3" at 8, background 6 at 9, ten items in all.
                if (i % 3 == 0) {
                    int level = (i / 3) + 1;
                    // Takes the header's own index before adding it, so the header and the
                    // backgrounds after it share that index as sectionFirstPosition.
                    sectionPosition = items.size();
                    items.add(new Item("Level " + level, sectionPosition));
                }

                items.add(new Item(backgrounds.get(i), sectionPosition));
            }
        }

        /**
         * True only when no non-special background is locked, and true for an empty list; it scans
         * the whole list on every call.
         */
        public boolean areSpecialBackgroundsAccessible() {
            for (Background background : backgrounds) {
                if (!background.isSpecial() && background.isLocked()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            Item item = items.get(position);
            // Header items are exactly those with no background.
            return item.background == null ? BackgroundViewHolder.TYPE_HEADER
                    : BackgroundViewHolder.TYPE_VIEW;
        }

        @Override
        public BackgroundViewHolder onCreateViewHolder(ViewGroup parent,
                int viewType) {
            View view;
            if (viewType == BackgroundViewHolder.TYPE_HEADER) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.store_background_grid_item_header, parent,
                        false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.store_background_grid_item, parent, false);
            }

            // Converts the inflated params to SuperSLiM grid params so the layout manager can read
            // the section and column settings.
            GridSLM.LayoutParams params = GridSLM.LayoutParams.from(view
                    .getLayoutParams());
            params.setSlm(GridSLM.ID);
            params.setColumnWidth(columnWidth);
            view.setLayoutParams(params);

            return new BackgroundViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final BackgroundViewHolder view, int position) {
            Item item = items.get(position);
            final Background background = item.background;

            GridSLM.LayoutParams lp = (GridSLM.LayoutParams) view.itemView
                    .getLayoutParams();
            // Tells the layout manager which header this row belongs to; it is set on every bind
            // because holders are reused across positions.
            lp.setFirstPosition(item.sectionFirstPosition);

            boolean crop = true;
            if (item.background == null) {
                // Headers are laid out inline in the grid rather than overlaid on it.
                lp.isHeader = true;
                lp.headerDisplay = GridSLM.LayoutParams.HEADER_INLINE;
                view.nameView.setText(item.header);
            } else {
                // A tile is hidden only when it is locked, special, and some regular background is
                // still locked.
                boolean isInaccessible = background.isLocked()
                        && background.isSpecial()
                        && !areSpecialBackgroundsAccessible();
                // Hidden tiles show the cover in color; other locked tiles are shown in grayscale.
                boolean makeGrayscale = background.isLocked()
                        && !isInaccessible;
                int backgroundResId;
                if (isInaccessible) {
                    backgroundResId = R.drawable.store_background_hidden_image_cover;
                    // The cover image is drawn without cropping.
                    crop = false;
                } else {
                    String backgroundImageName = "bg_" + background.getBackgroundImageName() + "_tnstore";
                    // A result of 0 means no drawable has that name, so a fixed thumbnail is used.
                    backgroundResId = Resources.getResourceId(context, "drawable", backgroundImageName);
                    if (backgroundResId == 0) {
                        backgroundResId = R.drawable.bg_l1_home_tnstore;
                    }
                }

                BackgroundImageCache bitmapCache = null;
                if (cache != null) {
                    bitmapCache = cache.get(backgroundResId);
                }
                if (bitmapCache == null) {
                    bitmapCache = new BackgroundImageCache();
                    if (cache != null) {
                        cache.put(backgroundResId, bitmapCache);
                    }
                }
                // Reuses the cached bitmap unless the system has cleared it or the grayscale flag
                // differs.
                Bitmap bitmap = bitmapCache.make(context, backgroundResId,
                        crop, makeGrayscale);
                view.imageView.setImageBitmap(bitmap);
                view.nameView.setText(background.getName());

                view.lockView
                        .setVisibility(background.isLocked() ? View.VISIBLE
                                : View.INVISIBLE);

                view.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // accessibility may have changed since binding
                        boolean isInaccessible = background.isLocked()
                                && background.isSpecial()
                                && !areSpecialBackgroundsAccessible();
                        if (isInaccessible) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                                // Shake path: with a 12dp offset of 36 px at three pixels per dp,
                                // the tile moves to -36, +54, -36 and +36, returning to 0 between
                                // each, over 450 ms.
                                int offset = (int) Resources.convertDpToPx(
                                        context, 12);
                                ObjectAnimator
                                        .ofFloat(
                                                v,
                                                View.TRANSLATION_X,
                                                0,
                                                -offset,
                                                0,
                                                offset * 3 / 2,
                                                0,
                                                -offset,
                                                0,
                                                offset,
                                                0)
                                        .setDuration(450)
                                        .start();
                            }
                        } else {
                            Intent intent = new Intent(context,
                                    StoreBackgroundDetailActivity.class);
                            // The detail screen looks the background up again by this name.
                            intent.putExtra(StoreBackgroundDetailActivity.SCHEME,
                                    background.getName());
                            Bundle bundle = new Bundle();
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                View decor = context.getWindow()
                                        .getDecorView();
                                // These may be null.
                                View statusBar = decor
                                        .findViewById(android.R.id.statusBarBackground);
                                View navBar = decor
                                        .findViewById(android.R.id.navigationBarBackground);

                                // Create pairs of transition elements.
                                List<Pair<View, String>> sharedElementsList = new ArrayList<Pair<View, String>>();
                                // Paired with TRANSITION_NAME, which the detail screen sets on its
                                // image, so the thumbnail animates into it.
                                if (view.imageView != null) {
                                    sharedElementsList
                                            .add(Pair
                                                    .create((View) view.imageView, StoreBackgroundDetailActivity.TRANSITION_NAME));
                                }
                                // The system bar backgrounds are shared too, which keeps them in
                                // place during the transition instead of letting them fade with
                                // the content.
                                if (statusBar != null) {
                                    sharedElementsList
                                            .add(Pair
                                                    .create(statusBar,
                                                            Window.STATUS_BAR_BACKGROUND_TRANSITION_NAME));
                                }
                                if (navBar != null) {
                                    sharedElementsList
                                            .add(Pair
                                                    .create(navBar,
                                                            Window.NAVIGATION_BAR_BACKGROUND_TRANSITION_NAME));
                                }
                                // The typed array is sized to the list, so toArray fills it
                                // instead of allocating a new one.
                                @SuppressWarnings("unchecked")
                                Pair<View, String>[] sharedElements = new Pair[sharedElementsList
                                        .size()];

                                ActivityOptionsCompat options;
                                options = ActivityOptionsCompat
                                        .makeSceneTransitionAnimation(
                                                context,
                                                sharedElementsList
                                                        .toArray(sharedElements));
                                // Below Lollipop the bundle stays empty, so the screen opens
                                // without a scene transition.
                                bundle = options.toBundle();
                            }
                            // Started through the Activity, not the fragment, so the result
                            // reaches StoreActivity.onActivityResult with DETAIL_REQUEST_CODE.
                            ActivityCompat.startActivityForResult(context,
                                    intent, StoreActivity.DETAIL_REQUEST_CODE,
                                    bundle);
                        }
                    }
                });
            }
        }
    }

    /**
     * One grid row: a header with a null background, or a background with a null header.
     */
    private static class Item {
        final Background background;

        final String header;

        /**
         * Adapter index of the header that starts this row's section.
         */
        final int sectionFirstPosition;

        public Item(Background background, int sectionFirstPosition) {
            this.background = background;
            this.header = null;
            this.sectionFirstPosition = sectionFirstPosition;
        }

        public Item(String header, int sectionFirstPosition) {
            this.background = null;
            this.header = header;
            this.sectionFirstPosition = sectionFirstPosition;
        }
    }

    /**
     * Holds one bitmap by soft reference so the system may free it under memory pressure; make
     * rebuilds the bitmap once it has been cleared.
     */
    private static class BackgroundImageCache {
        SoftReference<Bitmap> bitmapReference;

        /**
         * Grayscale flag of the cached bitmap; a request with the other flag replaces it.
         */
        boolean isGrayscale;

        public Bitmap make(Context context, int resId, boolean crop,
                boolean grayscale) {
            Bitmap bitmap = bitmapReference == null ? null : bitmapReference
                    .get();

            // Only the grayscale flag is compared; the crop argument takes effect only when the
            // bitmap is rebuilt.
            if (bitmap == null || this.isGrayscale != grayscale) {
                bitmap = YogaBitmapLoader.createStoreBackground(context, resId, crop,
                        grayscale);

                bitmapReference = new SoftReference<Bitmap>(bitmap);
                this.isGrayscale = grayscale;
            }

            return bitmap;
        }
    }

    private static class BackgroundViewHolder extends
            RecyclerView.ViewHolder {
        /**
         * View types returned by getItemViewType and checked in onCreateViewHolder.
         */
        public static final int TYPE_VIEW = 0;

        public static final int TYPE_HEADER = 1;

        public final ImageView imageView;

        public final TextView nameView;

        public final View lockView;

        public BackgroundViewHolder(View itemView) {
            super(itemView);

            // findViewById returns null for ids a layout lacks; header rows use only nameView.
            imageView = (ImageView) itemView.findViewById(R.id.thumbnail);
            nameView = (TextView) itemView.findViewById(R.id.name);
            lockView = itemView.findViewById(R.id.lock);
        }
    }
}
