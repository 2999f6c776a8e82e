/*
 * Shows a grid of object, activity and food emoji images, using the same pattern as the nature
 * grid. A tap converts the adapter's resource id to a text code via
 * PMEmojiSpannable.emoticons_lookup and replaces the selected range of the linked EditText with
 * it. The full text is then re-rendered through PMEmojiSpannable.getSpannable so the codes display
 * as images, and the cursor is placed after the insert. Nothing happens on a tap until
 * setRelatedView has supplied the target field. The target is held in a static field shared by all
 * instances of this class.
 */
package com.alvovik.peeem.emojis;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.tools.PMEmojiSpannable;

public class EmojiFragmentObject extends Fragment {

	/**
	 * Entries appear in the grid in this order. Every id must be a key in
	 * PMEmojiSpannable.emoticons_lookup, because the click handler uses the looked-up string
	 * without a null check and calls length() on it.
	 */
	public static Integer[] object = new Integer[] { R.drawable.u1f38d,
			R.drawable.u1f49d, R.drawable.u1f38e, R.drawable.u1f392,
			R.drawable.u1f393, R.drawable.u1f38f, R.drawable.u1f386,
			R.drawable.u1f387, R.drawable.u1f390, R.drawable.u1f391,
			R.drawable.u1f383, R.drawable.u1f47b, R.drawable.u1f385,
			R.drawable.u1f384, R.drawable.u1f381, R.drawable.u1f38b,
			R.drawable.u1f389, R.drawable.u1f38a, R.drawable.u1f388,
			R.drawable.u1f38c, R.drawable.u1f52e, R.drawable.u1f3a5,
			R.drawable.u1f4f7, R.drawable.u1f4f9, R.drawable.u1f4fc,
			R.drawable.u1f4bf, R.drawable.u1f4c0, R.drawable.u1f4bd,
			R.drawable.u1f4be, R.drawable.u1f4bb, R.drawable.u1f4f1,
			R.drawable.u260e, R.drawable.u1f4de, R.drawable.u1f4df,
			R.drawable.u1f4e0, R.drawable.u1f4e1, R.drawable.u1f4fa,
			R.drawable.u1f4fb, R.drawable.u1f50a, R.drawable.u1f509,
			R.drawable.u1f508, R.drawable.u1f507, R.drawable.u1f514,
			R.drawable.u1f515, R.drawable.u1f4e2, R.drawable.u1f4e3,
			R.drawable.u23f3, R.drawable.u231b, R.drawable.u23f0,
			R.drawable.u231a, R.drawable.u1f513, R.drawable.u1f512,
			R.drawable.u1f50f, R.drawable.u1f510, R.drawable.u1f511,
			R.drawable.u1f50e, R.drawable.u1f4a1, R.drawable.u1f526,
			R.drawable.u1f506, R.drawable.u1f505, R.drawable.u1f50c,
			R.drawable.u1f50b, R.drawable.u1f50d, R.drawable.u1f6c1,
			R.drawable.u1f6c0, R.drawable.u1f6bf, R.drawable.u1f6bd,
			R.drawable.u1f527, R.drawable.u1f529, R.drawable.u1f528,
			R.drawable.u1f6aa, R.drawable.u1f6ac, R.drawable.u1f4a3,
			R.drawable.u1f52b, R.drawable.u1f52a, R.drawable.u1f48a,
			R.drawable.u1f489, R.drawable.u1f4b0, R.drawable.u1f4b4,
			R.drawable.u1f4b5, R.drawable.u1f4b7, R.drawable.u1f4b6,
			R.drawable.u1f4b3, R.drawable.u1f4b8, R.drawable.u1f4f2,
			R.drawable.u1f4e7, R.drawable.u1f4e5, R.drawable.u1f4e4,
			R.drawable.u2709, R.drawable.u1f4e9, R.drawable.u1f4e8,
			R.drawable.u1f4ef, R.drawable.u1f4eb, R.drawable.u1f4ea,
			R.drawable.u1f4ec, R.drawable.u1f4ed, R.drawable.u1f4ee,
			R.drawable.u1f4e6, R.drawable.u1f4dd, R.drawable.u1f4c4,
			R.drawable.u1f4c3, R.drawable.u1f4d1, R.drawable.u1f4ca,
			R.drawable.u1f4c8, R.drawable.u1f4c9, R.drawable.u1f4dc,
			R.drawable.u1f4cb, R.drawable.u1f4c5, R.drawable.u1f4c6,
			R.drawable.u1f4c7, R.drawable.u1f4c1, R.drawable.u1f4c2,
			R.drawable.u2702, R.drawable.u1f4cc, R.drawable.u1f4ce,
			R.drawable.u2712, R.drawable.u270f, R.drawable.u1f4cf,
			R.drawable.u1f4d0, R.drawable.u1f4d5, R.drawable.u1f4d7,
			R.drawable.u1f4d8, R.drawable.u1f4d9, R.drawable.u1f4d3,
			R.drawable.u1f4d4, R.drawable.u1f4d2, R.drawable.u1f4da,
			R.drawable.u1f4d6, R.drawable.u1f516, R.drawable.u1f4db,
			R.drawable.u1f52c, R.drawable.u1f52d, R.drawable.u1f4f0,
			R.drawable.u1f3a8, R.drawable.u1f3ac, R.drawable.u1f3a4,
			R.drawable.u1f3a7, R.drawable.u1f3bc, R.drawable.u1f3b5,
			R.drawable.u1f3b6, R.drawable.u1f3b9, R.drawable.u1f3bb,
			R.drawable.u1f3ba, R.drawable.u1f3b7, R.drawable.u1f3b8,
			R.drawable.u1f47e, R.drawable.u1f3ae, R.drawable.u1f0cf,
			R.drawable.u1f3b4, R.drawable.u1f004, R.drawable.u1f3b2,
			R.drawable.u1f3af, R.drawable.u1f3c8, R.drawable.u1f3c0,
			R.drawable.u26bd, R.drawable.u26be, R.drawable.u1f3be,
			R.drawable.u1f3b1, R.drawable.u1f3c9, R.drawable.u1f3b3,
			R.drawable.u26f3, R.drawable.u1f6b5, R.drawable.u1f6b4,
			R.drawable.u1f3c1, R.drawable.u1f3c7, R.drawable.u1f3c6,
			R.drawable.u1f3bf, R.drawable.u1f3c2, R.drawable.u1f3ca,
			R.drawable.u1f3c4, R.drawable.u1f3a3, R.drawable.u2615,
			R.drawable.u1f375, R.drawable.u1f376, R.drawable.u1f37c,
			R.drawable.u1f37a, R.drawable.u1f37b, R.drawable.u1f378,
			R.drawable.u1f379, R.drawable.u1f377, R.drawable.u1f374,
			R.drawable.u1f355, R.drawable.u1f354, R.drawable.u1f35f,
			R.drawable.u1f357, R.drawable.u1f356, R.drawable.u1f35d,
			R.drawable.u1f35b, R.drawable.u1f364, R.drawable.u1f371,
			R.drawable.u1f363, R.drawable.u1f365, R.drawable.u1f359,
			R.drawable.u1f358, R.drawable.u1f35a, R.drawable.u1f35c,
			R.drawable.u1f372, R.drawable.u1f362, R.drawable.u1f361,
			R.drawable.u1f373, R.drawable.u1f35e, R.drawable.u1f369,
			R.drawable.u1f36e, R.drawable.u1f366, R.drawable.u1f368,
			R.drawable.u1f367, R.drawable.u1f382, R.drawable.u1f370,
			R.drawable.u1f36a, R.drawable.u1f36b, R.drawable.u1f36c,
			R.drawable.u1f36d, R.drawable.u1f36f, R.drawable.u1f34e,
			R.drawable.u1f34f, R.drawable.u1f34a, R.drawable.u1f34b,
			R.drawable.u1f352, R.drawable.u1f347, R.drawable.u1f349,
			R.drawable.u1f353, R.drawable.u1f351, R.drawable.u1f348,
			R.drawable.u1f34c, R.drawable.u1f350, R.drawable.u1f34d,
			R.drawable.u1f360, R.drawable.u1f346, R.drawable.u1f345,
			R.drawable.u1f33d };
	/**
	 * Static rather than per-instance, so calling setRelatedView on any EmojiFragmentObject
	 * redirects taps from all of them.
	 */
	static EditText mRelatedView;
	GridView gridView;

	/**
	 * Must be called before taps do anything. Passing a view that is not an EditText fails here
	 * with ClassCastException rather than at tap time.
	 */
	public void setRelatedView(View rv) {
		mRelatedView = (EditText) rv;
	}

	/**
	 * Only defers to Fragment. The gridView field keeps pointing at the old grid until
	 * onCreateView assigns a new one.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The same emoji_frag layout as the other emoji fragments is inflated and not attached to
		// the container, which the fragment manager does itself.
		View v = inflater.inflate(R.layout.emoji_frag, container, false);
		// The application context is passed to the adapter, so the ImageViews it creates do not
		// hold this fragment's activity.
		EmojiFragmentAdapter adapter = new EmojiFragmentAdapter(
				PeeeM.getAppContext(), object);
		gridView = (GridView) v.findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		// The handler reads the EditText at tap time, not when it is installed, so a later
		// setRelatedView call takes effect without rebuilding the grid.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				// Skips the tap when no target has been set, because every step below needs the
				// EditText.
				if (mRelatedView != null) {
					int start = mRelatedView.getSelectionStart();
					int end = mRelatedView.getSelectionEnd();
					// getItemAtPosition returns the adapter's getItem value, the Integer resource
					// id, which serves as the map key for the emoji's text code.
					String str = PMEmojiSpannable.emoticons_lookup
							.get(parent.getItemAtPosition(position));
					String origin = mRelatedView.getText().toString();
					// The text before the selection start is kept. For "abcd" with "bc" selected,
					// start is 1 and this gives "a".
					String str_before = origin.substring(0, start);
					// The text after the selection end is kept. In the same example, end is 3 and
					// this gives "d", so the result is "a" plus the code plus "d".
					String str_after = origin.substring(end, origin.length());
					Spannable span = PMEmojiSpannable.getSpannable(str_before
							+ str + str_after);
					// Replacing the text also resets the selection, which is why it is set again
					// on the next line.
					mRelatedView.setText(span);
					// start plus the code length puts the cursor just after the inserted code. In
					// the "abcd" example with a 5-character code, the cursor lands at 6, before
					// "d".
					mRelatedView.setSelection(start + str.length());
				}
			}
		});
		return v;
	}
}
