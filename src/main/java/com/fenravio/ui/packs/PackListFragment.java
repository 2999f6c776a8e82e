/*
 * Lists every sticker pack and reports a tapped pack to a hosting activity that implements
 * Callback, together with the user's packs and the row's three views. Each resume first fetches
 * the user's packs, then calls loadPacks whether or not that fetch worked. The full pack list is
 * fetched only once per fragment instance, guarded by packsRequested, and the reply fills
 * PackAdapter. The choice mode follows activateOnItemClick and is applied as soon as a view
 * exists.
 */
package com.fenravio.ui.packs;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fenravio.library.FenravioImageLoader;
import com.fenravio.library.StickerSize;
import com.fenravio.library.api.FenravioApi;
import com.fenravio.library.api.model.Pack;
import com.fenravio.library.api.model.UserStickerPacks;
import com.fenravio.ui.R;

import java.util.List;

/**
 * The list of all sticker packs. A tap hands the pack, the user's packs and the row's views to the
 * activity.
 */
public class PackListFragment extends ListFragment {

    public interface Callback {
        void onPackSelected(UserStickerPacks allPacks, Pack pack, View image, View name, View author);
    }

    /**
     * Set in onAttach only when the context implements Callback, and cleared in onDetach so that
     * taps after detaching report nothing.
     */
    private Callback callback;
    private PackAdapter adapter;
    /**
     * Null until getUserPacks first succeeds; it is passed unchanged to onPackSelected, so the
     * receiver must accept null.
     */
    private UserStickerPacks userPacks;
    /**
     * Set before the request goes out, so later resumes never fetch the pack list again, even if
     * that request failed.
     */
    private boolean packsRequested;
    private boolean activateOnItemClick;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Callback) {
            callback = (Callback) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new PackAdapter(getActivity());
        setListAdapter(adapter);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The list view exists only from this point, so a mode set earlier through
        // setActivateOnItemClick is applied now.
        applyChoiceMode();
    }

    /**
     * Reloads the user's packs on each resume, so a pack added or removed in the detail shows.
     */
    @Override
    public void onResume() {
        super.onResume();
        // Fully qualified because the nested Callback interface shadows the API's Callback inside
        // this class.
        FenravioApi.get().getUserPacks(new com.fenravio.library.api.Callback<UserStickerPacks>() {
            @Override
            public void success(UserStickerPacks result) {
                userPacks = result;
                loadPacks();
            }

            @Override
            public void failure(RuntimeException e) {
                // The pack list still loads without the user's packs; userPacks keeps whatever it
                // held before.
                loadPacks();
            }
        });
    }

    private void loadPacks() {
        if (packsRequested) {
            return;
        }
        packsRequested = true;
        FenravioApi.get().getPacks(new com.fenravio.library.api.Callback<List<Pack>>() {
            @Override
            public void success(List<Pack> packs) {
                // Clearing first makes the adapter hold exactly this reply; a null list leaves it
                // empty.
                adapter.clear();
                if (packs != null) {
                    adapter.addAll(packs);
                }
            }

            @Override
            public void failure(RuntimeException e) { }
        });
    }

    /**
     * In two-pane mode the tapped row stays activated.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        this.activateOnItemClick = activateOnItemClick;
        // Before the view exists the flag is only stored, and onViewCreated applies it.
        if (getView() != null) {
            applyChoiceMode();
        }
    }

    private void applyChoiceMode() {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        if (callback != null) {
            // The row's views are found by id so the activity can use them as shared elements;
            // they carry the transition names PackAdapter set on them.
            callback.onPackSelected(userPacks, adapter.getItem(position), v.findViewById(R.id.fenravio_pack_image),
                    v.findViewById(R.id.fenravio_pack_name), v.findViewById(R.id.fenravio_pack_author));
        }
    }

    private static class PackAdapter extends ArrayAdapter<Pack> {

        PackAdapter(Context context) {
            // Resource id 0 because getView always inflates its own row layout instead of using
            // ArrayAdapter's default text view.
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, so its texts, image and transition names are all
            // set again below for the new position.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(getContext()).inflate(R.layout.fragment_pack_list_item, parent, false);
            }
            Pack pack = getItem(position);
            ImageView image = (ImageView) row.findViewById(R.id.fenravio_pack_image);
            TextView name = (TextView) row.findViewById(R.id.fenravio_pack_name);
            TextView author = (TextView) row.findViewById(R.id.fenravio_pack_author);
            ViewCompat.setTransitionName(image, getContext().getString(R.string.fenravio_transition_pack_image));
            ViewCompat.setTransitionName(name, getContext().getString(R.string.fenravio_transition_pack_name));
            ViewCompat.setTransitionName(author, getContext().getString(R.string.fenravio_transition_pack_author));

            name.setText(pack.name);
            author.setText(pack.author);
            if (pack.logo != null) {
                FenravioImageLoader.get().loadPackImage(pack, image, StickerSize.SMALL);
            }
            return row;
        }
    }
}
