/*
 * Runs with the ldpi qualifier and checks that a category whose name ends in an emoji shows it as
 * one ImageSpan in the category chooser. The path goes from the main activity to Bob's info
 * button, then the PMProfile built from that intent and its category selector. From there,
 * PMCategoryChooser is built from the intent the profile started. A new category is added through
 * the chooser's dialog form and its row inspected.
 */
package com.alvovik.peeem.ui.main;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.ui.secondary.PMCategoryChooser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** The category chooser on a low-density screen (scaled density 0.75). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "ldpi")
public class LowDensityCategoriesTest {

    @Test
    public void categoryNamedWithAnEmojiShowsItAsImage() throws Exception {
        MainActivity main = AppHarness.logInAliceWith("Bob");
        AppHarness.clickRow((ListView) main.findViewById(R.id.expandableListView1), "Bob", R.id.info_button);
        ActivityController<PMProfile> profile = Robolectric.buildActivity(PMProfile.class,
                AppHarness.nextStarted(main, 5000)).setup();
        profile.get().findViewById(R.id.user_category_select).performClick();
        Activity chooser = Robolectric.buildActivity(PMCategoryChooser.class,
                AppHarness.nextStarted(profile.get(), 5000)).setup().get();
        ListView list = (ListView) chooser.findViewById(R.id.listCategory);
        AppHarness.row(list, "Friends");
        chooser.findViewById(R.id.add_category).performClick();
        View form = ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView();
        AppHarness.views(form, EditText.class).get(0).setText("Stars \u2B50");
        AppHarness.views(form, Button.class).get(0).performClick();
        TextView name = (TextView) AppHarness.row(list, "Stars \u2B50").findViewById(R.id.categoryName);
        // Exactly one ImageSpan over the whole name is expected for the single emoji.
        assertEquals(1, ((Spanned) name.getText()).getSpans(0, name.length(), ImageSpan.class).length);
    }
}
