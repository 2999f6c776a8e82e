/*
 * Shows one pack's logo, name and author, and toggles whether the pack is among the user's packs.
 * newInstance stores both objects as Parcelable arguments, onCreate reads them back, and
 * onCreateView fills the views and sets the button through updateAction. A tap calls addOrRemove,
 * which asks the API to delete or add the pack; a non-null reply replaces allPacks and
 * updateAction refreshes the button. The views share their transition names with the list rows, so
 * shared-element transitions can animate from the list into this screen.
 */
package com.fenravio.ui.packs;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenravio.library.FenravioImageLoader;
import com.fenravio.library.StickerSize;
import com.fenravio.library.api.Callback;
import com.fenravio.library.api.FenravioApi;
import com.fenravio.library.api.model.Pack;
import com.fenravio.library.api.model.UserStickerPacks;
import com.fenravio.ui.R;

/**
 * One pack, with a button that adds it to the user's packs or removes it.
 */
public class PackDetailFragment extends Fragment {

    /**
     * Argument keys that tie newInstance to onCreate; change the two sides together.
     */
    private static final String ARG_ALL_PACKS = "user-pack";
    private static final String ARG_PACK = "pack";

    private UserStickerPacks allPacks;
    private Pack pack;
    private Button action;

    /**
     * @param allPacks the user's packs, or null when they could not be loaded (no add or remove).
     */
    public static PackDetailFragment newInstance(UserStickerPacks allPacks, Pack pack) {
        // Arguments survive the fragment being recreated, so onCreate reads the objects from them
        // rather than from fields set in this call.
        Bundle args = new Bundle();
        args.putParcelable(ARG_ALL_PACKS, allPacks);
        args.putParcelable(ARG_PACK, pack);
        PackDetailFragment fragment = new PackDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        allPacks = getArguments().getParcelable(ARG_ALL_PACKS);
        pack = getArguments().getParcelable(ARG_PACK);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_pack_detail, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.fenravio_pack_image);
        TextView name = (TextView) view.findViewById(R.id.fenravio_pack_name);
        TextView author = (TextView) view.findViewById(R.id.fenravio_pack_author);
        action = (Button) view.findViewById(R.id.fenravio_pack_action);
        // These are the same names PackAdapter gives each list row's views, so a shared-element
        // transition can pair the two sets of views.
        ViewCompat.setTransitionName(image, getString(R.string.fenravio_transition_pack_image));
        ViewCompat.setTransitionName(name, getString(R.string.fenravio_transition_pack_name));
        ViewCompat.setTransitionName(author, getString(R.string.fenravio_transition_pack_author));

        name.setText(pack.name);
        author.setText(pack.author);
        // Without a logo the image view keeps its layout default; this screen asks only for the
        // large size.
        if (pack.logo != null) {
            FenravioImageLoader.get().loadPackImage(pack, image, StickerSize.LARGE);
        }
        updateAction();
        action.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOrRemove();
            }
        });
        return view;
    }

    private void updateAction() {
        // With no user-pack list the button is disabled, which also keeps addOrRemove from
        // dereferencing a null allPacks. The label reads Remove only when the list holds this
        // pack.
        action.setEnabled(allPacks != null);
        action.setText(allPacks != null && allPacks.contain(pack) ? "Remove" : "Add");
    }

    private void addOrRemove() {
        Callback<UserStickerPacks> done = new Callback<UserStickerPacks>() {
            @Override
            public void success(UserStickerPacks result) {
                // result is the stored list with the change applied (null if none was stored).
                if (result != null) {
                    allPacks = result;
                }
                updateAction();
            }

            // On failure nothing changes: allPacks and the button keep their last state.
            @Override
            public void failure(RuntimeException e) { }
        };
        // The current list decides the action: a delete needs the user's membership record for the
        // pack, while an add needs only the pack.
        if (allPacks.contain(pack)) {
            FenravioApi.get().deleteUserPack(allPacks.getUserPack(pack), done);
        } else {
            FenravioApi.get().addPackForUser(pack, done);
        }
    }
}
