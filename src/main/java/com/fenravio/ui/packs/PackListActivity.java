/*
 * Lists sticker packs and shows the chosen one. Whether the layout has a detail container decides
 * the mode. With it, each selection replaces a PackDetailFragment beside the list. Without it,
 * PackDetailActivity is started with shared-element transitions for the pack's image, name and
 * author. showLibrary opens the screen from any context, and finish swaps in its own exit
 * animation.
 */
package com.fenravio.ui.packs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ActivityOptionsCompat;
import android.support.v4.app.FragmentActivity;
import android.support.v4.util.Pair;
import android.view.View;

import com.fenravio.library.api.model.Pack;
import com.fenravio.library.api.model.UserStickerPacks;
import com.fenravio.ui.R;

public class PackListActivity extends FragmentActivity
    implements PackListFragment.Callback {

    /**
     * True when the loaded layout contains pack_detail_container; set once in onCreate.
     */
    private boolean mTwoPane;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_list);

        // The container exists only in the two-pane layout; there the list fragment is told to
        // keep the clicked item activated.
        if (findViewById(R.id.pack_detail_container) != null) {
            mTwoPane = true;
            ((PackListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.pack_list))
                .setActivateOnItemClick(true);
        }

    }

    @Override
    public void onPackSelected(UserStickerPacks allPacks, Pack selectedPack, View image, View name, View author) {
        // Called by PackListFragment; the three views are used as shared elements only in
        // single-pane mode.
        if (mTwoPane) {
            getSupportFragmentManager().beginTransaction()
                .replace(R.id.pack_detail_container,
                    PackDetailFragment.newInstance(allPacks, selectedPack))
                .commit();

        } else {
            Intent detailIntent = PackDetailActivity.createIntent(this, allPacks, selectedPack);
            // Each view is paired with a transition name from resources; the detail layout must
            // use the same names for the views to animate between screens.
            ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(this,
                Pair.create(image, getString(R.string.fenravio_transition_pack_image)),
                Pair.create(name, getString(R.string.fenravio_transition_pack_name)),
                Pair.create(author, getString(R.string.fenravio_transition_pack_author))
            );
            ActivityCompat.startActivity(this, detailIntent, options.toBundle());
        }
    }

    public static void showLibrary(Context context) {
        Intent intent = new Intent(context, PackListActivity.class);
        // NEW_TASK lets a context that is not an Activity start this activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    public void finish() {
        super.finish();
        // Called after super.finish so the fade-in and gallery exit animations replace the default
        // ones.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.fenravio_gallery_exit);
    }
}
