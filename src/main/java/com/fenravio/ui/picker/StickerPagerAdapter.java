/*
 * Feeds a pager one GridView page per sticker list, where index n from 2 on shows userPacks.get(n
 * - 2). Each of the three setters swaps in a list, turning null into an empty list, and calls
 * notifyDataSetChanged. Because getItemPosition returns POSITION_NONE, every page is then
 * destroyed and rebuilt from the current lists. instantiateItem captures its position's list and
 * origin in the grid's adapter and click listener. A tap reports the sticker to the callback, then
 * sends it to the recents API and shows the returned list on page 0.
 */
package com.fenravio.ui.picker;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.fenravio.library.FenravioImageLoader;
import com.fenravio.library.StickerSize;
import com.fenravio.library.api.Callback;
import com.fenravio.library.api.FenravioApi;
import com.fenravio.library.api.model.Sticker;
import com.fenravio.library.api.model.UserPack;

import java.util.ArrayList;
import java.util.List;

/**
 * Pages of the picker: 0 recent, 1 popular, then one per user pack, each a grid of stickers. A tap
 * hands the sticker to the callback and adds it to the user's recents.
 */
public class StickerPagerAdapter extends PagerAdapter {

    private PickerView picker;
    private PickerCallback callback;
    private List<Sticker> recent = new ArrayList<>();
    private List<Sticker> popular = new ArrayList<>();
    private List<UserPack> userPacks = new ArrayList<>();

    public void setPicker(PickerView picker) {
        this.picker = picker;
    }

    public void setCallback(PickerCallback callback) {
        this.callback = callback;
    }

    public void setRecent(List<Sticker> stickers) {
        // Null becomes an empty list so getCount and the grids never see null.
        recent = stickers != null ? stickers : new ArrayList<Sticker>();
        notifyDataSetChanged();
    }

    public void setPopular(List<Sticker> stickers) {
        popular = stickers != null ? stickers : new ArrayList<Sticker>();
        notifyDataSetChanged();
    }

    public void setUserPacks(List<UserPack> packs) {
        userPacks = packs != null ? packs : new ArrayList<UserPack>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Recent and popular always take two pages, so three user packs make five pages.
        return 2 + userPacks.size();
    }

    private List<Sticker> getStickers(int position) {
        List<Sticker> stickers;
        if (position == 0) {
            stickers = recent;
        } else if (position == 1) {
            stickers = popular;
        } else {
            stickers = userPacks.get(position - 2).pack.stickers;
        }
        // A pack whose stickers list is null gets an empty page instead of a grid that would fail.
        return stickers != null ? stickers : new ArrayList<Sticker>();
    }

    private String getOrigin(int position) {
        // Every position from 2 on reports "pack", without saying which pack.
        return position == 0 ? "recent" : position == 1 ? "popular" : "pack";
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final List<Sticker> stickers = getStickers(position);
        final String origin = getOrigin(position);
        // 72 density-independent pixels converted to pixels, e.g. 144 px at density 2.0; the value
        // serves as both the column width and the cell size.
        final int cellSize = (int) (72 * container.getResources().getDisplayMetrics().density);

        GridView grid = new GridView(container.getContext());
        // AUTO_FIT fits as many cellSize-wide columns as the width allows, e.g. five columns of
        // 144 px in 720 px.
        grid.setNumColumns(GridView.AUTO_FIT);
        grid.setColumnWidth(cellSize);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return stickers.size();
            }

            @Override
            public Sticker getItem(int i) {
                return stickers.get(i);
            }

            @Override
            public long getItemId(int i) {
                return stickers.get(i).id;
            }

            @Override
            public View getView(int i, View convertView, ViewGroup parent) {
                // Recycled cells are always ImageViews created just below, so the cast holds.
                ImageView imageView = (ImageView) convertView;
                if (imageView == null) {
                    imageView = new ImageView(parent.getContext());
                    imageView.setLayoutParams(new AbsListView.LayoutParams(cellSize, cellSize));
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                // Called on every bind so a recycled cell shows its new sticker.
                FenravioImageLoader.get().load(stickers.get(i), StickerSize.SMALL, imageView);
                return imageView;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int i, long id) {
                // The captured list is the one this page was built with, so the index matches the
                // cell that was shown.
                Sticker sticker = stickers.get(i);
                if (callback != null) {
                    callback.onStickerSelected(sticker, origin);
                }
                // Recents are updated even when there is no callback; a non-null server reply
                // becomes page 0 and rebuilds all pages.
                FenravioApi.get().addStickerToRecent(sticker, new Callback<List<Sticker>>() {
                    @Override
                    public void success(List<Sticker> result) {
                        if (result != null) {
                            setRecent(result);
                        }
                    }

                    @Override
                    public void failure(RuntimeException e) { }
                });
            }
        });
        container.addView(grid);
        return grid;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The grid is both the page's view and its key object, which isViewFromObject relies on.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    /**
     * Pages are rebuilt on every notifyDataSetChanged, so new lists show at once.
     */
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
