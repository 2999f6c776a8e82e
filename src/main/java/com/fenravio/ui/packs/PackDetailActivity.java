/*
 * Single-pane screen for one sticker pack, opened by PackListActivity. createIntent packs the
 * whole user pack list and the chosen pack as extras. onCreate hands both to a PackDetailFragment
 * and titles the screen with the pack's name.
 */
package com.fenravio.ui.packs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.fenravio.library.api.model.Pack;
import com.fenravio.library.api.model.UserStickerPacks;
import com.fenravio.ui.R;

public class PackDetailActivity extends ActionBarActivity {

    /**
     * These keys must match the ones onCreate reads; both objects travel as Parcelables.
     */
    public static Intent createIntent(Context context, UserStickerPacks allPacks, Pack pack) {
        return new Intent(context, PackDetailActivity.class)
                .putExtra("user-pack", allPacks)
                .putExtra("pack", pack);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pack_detail);

        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy; the "pack" extra must be present or reading its name fails.
        if (savedInstanceState == null) {
            UserStickerPacks allPacks = getIntent().getParcelableExtra("user-pack");
            Pack selectedPack = getIntent().getParcelableExtra("pack");
            setTitle(selectedPack.name);

            getSupportFragmentManager().beginTransaction()
                .add(R.id.pack_detail_container, PackDetailFragment.newInstance(allPacks, selectedPack))
                .commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up always goes back to PackListActivity, whatever started this one.
        if (id == android.R.id.home) {
            NavUtils.navigateUpTo(this, new Intent(this, PackListActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
