/*
 * Shows a grid of nature emoji images and writes a tapped emoji's text code into a linked
 * EditText. Each tap takes the code from PMEmojiSpannable.emoticons_lookup, using the resource id
 * as the key. It splices the code over the current selection and re-renders the whole text through
 * PMEmojiSpannable.getSpannable. setRelatedView must be called before taps have any effect. The
 * target field is static, so every instance of this fragment writes to the EditText set last.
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

public class EmojiFragmentNature extends Fragment {

	/**
	 * Array order is grid order. Each id should have a key in PMEmojiSpannable.emoticons_lookup. A
	 * missing key yields null, which would be spliced in as the text "null" and then make
	 * str.length() throw.
	 */
	public static Integer[] nature = new Integer[] { R.drawable.u1f436,
			R.drawable.u1f43a, R.drawable.u1f431, R.drawable.u1f42d,
			R.drawable.u1f439, R.drawable.u1f430, R.drawable.u1f438,
			R.drawable.u1f42f, R.drawable.u1f428, R.drawable.u1f43b,
			R.drawable.u1f437, R.drawable.u1f43d, R.drawable.u1f42e,
			R.drawable.u1f417, R.drawable.u1f435, R.drawable.u1f412,
			R.drawable.u1f434, R.drawable.u1f411, R.drawable.u1f418,
			R.drawable.u1f43c, R.drawable.u1f427, R.drawable.u1f426,
			R.drawable.u1f424, R.drawable.u1f425, R.drawable.u1f423,
			R.drawable.u1f414, R.drawable.u1f40d, R.drawable.u1f422,
			R.drawable.u1f41b, R.drawable.u1f41d, R.drawable.u1f41c,
			R.drawable.u1f41e, R.drawable.u1f40c, R.drawable.u1f419,
			R.drawable.u1f41a, R.drawable.u1f420, R.drawable.u1f41f,
			R.drawable.u1f42c, R.drawable.u1f433, R.drawable.u1f40b,
			R.drawable.u1f404, R.drawable.u1f40f, R.drawable.u1f400,
			R.drawable.u1f403, R.drawable.u1f405, R.drawable.u1f407,
			R.drawable.u1f409, R.drawable.u1f40e, R.drawable.u1f410,
			R.drawable.u1f413, R.drawable.u1f415, R.drawable.u1f416,
			R.drawable.u1f401, R.drawable.u1f402, R.drawable.u1f432,
			R.drawable.u1f421, R.drawable.u1f40a, R.drawable.u1f42b,
			R.drawable.u1f42a, R.drawable.u1f406, R.drawable.u1f408,
			R.drawable.u1f429, R.drawable.u1f43e, R.drawable.u1f490,
			R.drawable.u1f338, R.drawable.u1f337, R.drawable.u1f340,
			R.drawable.u1f339, R.drawable.u1f33b, R.drawable.u1f33a,
			R.drawable.u1f341, R.drawable.u1f343, R.drawable.u1f342,
			R.drawable.u1f33f, R.drawable.u1f33e, R.drawable.u1f344,
			R.drawable.u1f335, R.drawable.u1f334, R.drawable.u1f332,
			R.drawable.u1f333, R.drawable.u1f330, R.drawable.u1f331,
			R.drawable.u1f33c, R.drawable.u1f310, R.drawable.u1f31e,
			R.drawable.u1f31d, R.drawable.u1f31a, R.drawable.u1f311,
			R.drawable.u1f312, R.drawable.u1f313, R.drawable.u1f314,
			R.drawable.u1f315, R.drawable.u1f316, R.drawable.u1f317,
			R.drawable.u1f318, R.drawable.u1f31c, R.drawable.u1f31b,
			R.drawable.u1f319, R.drawable.u1f30d, R.drawable.u1f30e,
			R.drawable.u1f30f, R.drawable.u1f30b, R.drawable.u1f30c,
			R.drawable.u1f320, R.drawable.u2b50, R.drawable.u2600,
			R.drawable.u26c5, R.drawable.u2601, R.drawable.u26a1,
			R.drawable.u2614, R.drawable.u2744, R.drawable.u26c4,
			R.drawable.u1f300, R.drawable.u1f301, R.drawable.u1f308,
			R.drawable.u1f30a };
	/**
	 * Static, so it is shared by every EmojiFragmentNature and survives view recreation. It may
	 * still refer to an EditText from a screen that is gone.
	 */
	static EditText mRelatedView;
	GridView gridView;

	/**
	 * The cast throws ClassCastException if the view is not an EditText.
	 */
	public void setRelatedView(View rv) {
		mRelatedView = (EditText) rv;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.emoji_frag, container, false);
		EmojiFragmentAdapter adapter = new EmojiFragmentAdapter(
				PeeeM.getAppContext(), nature);
		gridView = (GridView) v.findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				if (mRelatedView != null) {
					// When nothing is selected, start equals end at the cursor, so the emoji is
					// inserted there. A real selection is replaced.
					int start = mRelatedView.getSelectionStart();
					int end = mRelatedView.getSelectionEnd();
					String str = PMEmojiSpannable.emoticons_lookup
							.get(parent.getItemAtPosition(position));
					String origin = mRelatedView.getText().toString();
					String str_before = origin.substring(0, start);
					String str_after = origin.substring(end, origin.length());
					// The whole text is rebuilt as a new Spannable, so every emoji code already in
					// the field is converted to an image again, not just the new one.
					Spannable span = PMEmojiSpannable.getSpannable(str_before
							+ str + str_after);
					mRelatedView.setText(span);
					// The cursor lands right after the inserted code. For example, with "hi" and
					// the cursor at 2, a 4-character code gives "hi" plus the code and a cursor at
					// 6.
					mRelatedView.setSelection(start + str.length());
				}
			}
		});
		return v;
	}
}
