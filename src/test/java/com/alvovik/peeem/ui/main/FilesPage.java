/*
 * Finds a transfer row in a view tree by locating a progress bar and matching the file name and
 * contact name in its parent, and reads the percent text the progress view keeps in its mText
 * field.
 */
package com.alvovik.peeem.ui.main;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alvovik.peeem.R;

import org.robolectric.util.ReflectionHelpers;

/** Test helper: what the Files page (PMFiles) shows for a transfer row. */
final class FilesPage {
    private FilesPage() {
    }

    /** The row of that file and contact on the Files page, or null. */
    static View row(Activity main, String fileName, String contact) {
        return row(main.getWindow().getDecorView(), fileName, contact);
    }

    /**
     * Depth-first search: a progress bar ends its branch, returning its parent when both texts
     * match and null otherwise, so the search never looks inside a matched row; other groups are
     * searched child by child and the first match wins.
     */
    private static View row(View v, String fileName, String contact) {
        if (v.getId() == R.id.progressBar) {
            View row = (View) v.getParent();
            TextView name = (TextView) row.findViewById(R.id.file_name);
            TextView who = (TextView) row.findViewById(R.id.reciepion_name);
            return fileName.equals(name.getText().toString()) && contact.equals(who.getText().toString()) ? row : null;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = row(((ViewGroup) v).getChildAt(i), fileName, contact);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The percent the row's wheel shows, or -1 when the row is not shown. */
    static int percentShown(Activity main, String fileName, String contact) {
        View row = row(main, fileName, contact);
        if (row == null) {
            return -1;
        }
        // mText is read by reflection and its percent sign stripped, so "100%" parses to 100; text
        // that is not a number throws NumberFormatException.
        String text = ReflectionHelpers.getField(row.findViewById(R.id.progressBar), "mText");
        return Integer.parseInt(text.replace("%", ""));
    }
}
