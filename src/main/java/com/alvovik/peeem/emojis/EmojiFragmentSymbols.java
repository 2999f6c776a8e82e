/*
 * Presents the symbols array as a tappable grid and writes the text for the tapped cell into
 * whichever EditText was last passed to setRelatedView. onCreateView creates the adapter over the
 * array and wires the click handler, which cuts the field's text at the selection bounds. It then
 * joins the before part, the looked-up text and the after part, and resets the field to a
 * spannable built from the result. The target is a static field, so it is set once for the class
 * rather than per instance, and it must be set before taps have any effect.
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

public class EmojiFragmentSymbols extends Fragment {
	GridView gridView;
	/**
	 * Static and separate from the other emoji fragments' targets; it outlives onDestroyView and
	 * is only replaced by setRelatedView.
	 */
	static EditText mRelatedView;
	/**
	 * Public and static, so other code can read it; the adapter receives it in this order.
	 */
	public static Integer[] symbols = {R.drawable.u0023,R.drawable.u0030,R.drawable.u0031,
		R.drawable.u0032,R.drawable.u0033,R.drawable.u0034,R.drawable.u0035,R.drawable.u0036,
		R.drawable.u0037,R.drawable.u0038,R.drawable.u0039,R.drawable.u1f51f,R.drawable.u1f522,
		R.drawable.u1f523,R.drawable.u2b06,R.drawable.u2b07,R.drawable.u2b05,R.drawable.u27a1,
		R.drawable.u1f520,R.drawable.u1f521,R.drawable.u1f524,R.drawable.u2197,R.drawable.u2196,
		R.drawable.u2198,R.drawable.u2199,R.drawable.u2194,R.drawable.u2195,R.drawable.u1f504,
		R.drawable.u25c0,R.drawable.u25b6,R.drawable.u1f53c,R.drawable.u1f53d,R.drawable.u21a9,
		R.drawable.u21aa,R.drawable.u2139,R.drawable.u23ea,R.drawable.u23e9,R.drawable.u23eb,
		R.drawable.u23ec,R.drawable.u2935,R.drawable.u2934,R.drawable.u1f197,R.drawable.u1f500,
		R.drawable.u1f501,R.drawable.u1f502,R.drawable.u1f195,R.drawable.u1f199,R.drawable.u1f192,
		R.drawable.u1f193,R.drawable.u1f196,R.drawable.u1f4f6,R.drawable.u1f3a6,R.drawable.u1f201,
		R.drawable.u1f22f,R.drawable.u1f233,R.drawable.u1f235,R.drawable.u1f234,R.drawable.u1f232,
		R.drawable.u1f250,R.drawable.u1f239,R.drawable.u1f23a,R.drawable.u1f236,R.drawable.u1f21a,
		R.drawable.u1f6bb,R.drawable.u1f6b9,R.drawable.u1f6ba,R.drawable.u1f6bc,R.drawable.u1f6be,
		R.drawable.u1f6b0,R.drawable.u1f6ae,R.drawable.u1f17f,R.drawable.u267f,R.drawable.u1f6ad,
		R.drawable.u1f237,R.drawable.u1f238,R.drawable.u1f202,R.drawable.u24c2,R.drawable.u1f6c2,
		R.drawable.u1f6c4,R.drawable.u1f6c5,R.drawable.u1f6c3,R.drawable.u1f251,R.drawable.u3299,
		R.drawable.u3297,R.drawable.u1f191,R.drawable.u1f198,R.drawable.u1f194,R.drawable.u1f6ab,
		R.drawable.u1f51e,R.drawable.u1f4f5,R.drawable.u1f6af,R.drawable.u1f6b1,R.drawable.u1f6b3,
		R.drawable.u1f6b7,R.drawable.u1f6b8,R.drawable.u26d4,R.drawable.u2733,R.drawable.u2747,
		R.drawable.u274e,R.drawable.u2705,R.drawable.u2734,R.drawable.u1f49f,R.drawable.u1f19a,
		R.drawable.u1f4f3,R.drawable.u1f4f4,R.drawable.u1f170,R.drawable.u1f171,R.drawable.u1f18e,
		R.drawable.u1f17e,R.drawable.u1f4a0,R.drawable.u27bf,R.drawable.u267b,R.drawable.u2648,
		R.drawable.u2649,R.drawable.u264a,R.drawable.u264b,R.drawable.u264c,R.drawable.u264d,
		R.drawable.u264e,R.drawable.u264f,R.drawable.u2650,R.drawable.u2651,R.drawable.u2652,
		R.drawable.u2653,R.drawable.u26ce,R.drawable.u1f52f,R.drawable.u1f3e7,R.drawable.u1f4b9,
		R.drawable.u1f4b2,R.drawable.u1f4b1,R.drawable.u2122,R.drawable.u274c,R.drawable.u203c,
		R.drawable.u2049,R.drawable.u2757,R.drawable.u2753,R.drawable.u2755,R.drawable.u2754,
		R.drawable.u2b55,R.drawable.u1f51d,R.drawable.u1f51a,R.drawable.u1f519,R.drawable.u1f51b,
		R.drawable.u1f51c,R.drawable.u1f503,R.drawable.u1f55b,R.drawable.u1f567,R.drawable.u1f550,
		R.drawable.u1f55c,R.drawable.u1f551,R.drawable.u1f55d,R.drawable.u1f552,R.drawable.u1f55e,
		R.drawable.u1f553,R.drawable.u1f55f,R.drawable.u1f554,R.drawable.u1f560,R.drawable.u1f555,
		R.drawable.u1f556,R.drawable.u1f557,R.drawable.u1f558,R.drawable.u1f559,R.drawable.u1f55a,
		R.drawable.u1f561,R.drawable.u1f562,R.drawable.u1f563,R.drawable.u1f564,R.drawable.u1f565,
		R.drawable.u1f566,R.drawable.u2716,R.drawable.u2795,R.drawable.u2796,R.drawable.u2797,R.drawable.u2660,
		R.drawable.u2665,R.drawable.u2663,R.drawable.u2666,R.drawable.u1f4ae,R.drawable.u1f4af,R.drawable.u2714,
		R.drawable.u2611,R.drawable.u1f518,R.drawable.u1f517,R.drawable.u27b0,R.drawable.u3030,R.drawable.u303d,
		R.drawable.u1f531,R.drawable.u25fc,R.drawable.u25fb,R.drawable.u25fe,R.drawable.u25fd,R.drawable.u25aa,
		R.drawable.u25ab,R.drawable.u1f53a,R.drawable.u1f532,R.drawable.u1f533,R.drawable.u26ab,R.drawable.u26aa,
		R.drawable.u1f534,R.drawable.u1f535,R.drawable.u1f53b,R.drawable.u2b1c,R.drawable.u2b1b,R.drawable.u1f536,
		R.drawable.u1f537,R.drawable.u1f538,R.drawable.u1f539};
	/**
	 * The cast to EditText throws ClassCastException for any other view type; null disables
	 * insertion.
	 */
	public void setRelatedView(View view){
	    mRelatedView = (EditText)view;
	}

	/**
	 * Adds nothing to the base behaviour, and the stored EditText is left in place.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 							Bundle savedInstanceState) {
 		// The view is not attached to container here; the fragment manager attaches the returned
 		// view.
 		View v = inflater.inflate(R.layout.emoji_frag, container, false);
 		// The adapter gets the context from PeeeM.getAppContext() rather than from the fragment.
 		EmojiFragmentAdapter adapter = new EmojiFragmentAdapter(
 				PeeeM.getAppContext(), symbols);
 		// The gridView field is reassigned each time the view is created.
 		gridView = (GridView)v.findViewById(R.id.gridView);
 		gridView.setAdapter(adapter);
 		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Without a registered EditText the tap is ignored.
				if(mRelatedView != null){
					// Replace the current selection with the emoji's text and put the cursor after it
					int start = mRelatedView.getSelectionStart();
					// start and end bound the text that the emoji text replaces.
					int end = mRelatedView.getSelectionEnd();
					// The item at the tapped position is the lookup key into emoticons_lookup.
					String str = PMEmojiSpannable.emoticons_lookup.get(parent.getItemAtPosition(position));
					String origin = mRelatedView.getText().toString();
					// Example: "x12y" with "12" selected gives start 1 and end 3, so str_before is
					// "x" and str_after is "y".
					String str_before = origin.substring(0, start);
					String str_after = origin.substring(end, origin.length());
					// The whole joined string is rebuilt, so any earlier content is also passed
					// through getSpannable again.
					Spannable span = PMEmojiSpannable.getSpannable(str_before+str+str_after);
					mRelatedView.setText(span);
					// This must follow setText, which resets the cursor; in the example, a str of
					// length 2 leaves the cursor at 3, right after the new text.
					mRelatedView.setSelection(start+str.length());
				}
			}
        });
 		return v;
 	}
	
}
