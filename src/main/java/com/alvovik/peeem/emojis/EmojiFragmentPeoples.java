/*
 * Shows the drawables in the people array as a grid, and when a cell is tapped it splices the
 * matching text into an EditText registered through setRelatedView. onCreateView inflates the
 * emoji_frag layout, hands the array to an EmojiFragmentAdapter and installs the click handler.
 * The handler reads the static mRelatedView, so taps insert nothing until setRelatedView has been
 * called. Each insertion rebuilds the whole field through PMEmojiSpannable.getSpannable and then
 * moves the cursor past the inserted text.
 */
package com.alvovik.peeem.emojis;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.tools.PMEmojiSpannable;

public class EmojiFragmentPeoples extends Fragment {
	GridView gridView;
	/**
	 * Static, so every instance of this class shares one target field, separate from the fields
	 * kept by the other emoji fragment classes; it stays set after onDestroyView until
	 * setRelatedView is called again.
	 */
	static EditText mRelatedView;
	
	/**
	 * The order of this array is the order handed to the adapter, so reordering it moves cells in
	 * the grid.
	 */
	public static Integer[] people = {R.drawable.u1f604,R.drawable.u1f603,
		R.drawable.u1f600,R.drawable.u1f60a,R.drawable.u263a,R.drawable.u1f609,
		R.drawable.u1f60d,R.drawable.u1f618,R.drawable.u1f61a,R.drawable.u1f617,
		R.drawable.u1f619,R.drawable.u1f61c,R.drawable.u1f61d,R.drawable.u1f61b,
		R.drawable.u1f633,R.drawable.u1f601,R.drawable.u1f614,R.drawable.u1f60c,
		R.drawable.u1f612,R.drawable.u1f61e,R.drawable.u1f623,R.drawable.u1f622,
		R.drawable.u1f602,R.drawable.u1f62d,R.drawable.u1f62a,R.drawable.u1f625,
		R.drawable.u1f630,R.drawable.u1f605,R.drawable.u1f613,R.drawable.u1f629,
		R.drawable.u1f62b,R.drawable.u1f628,R.drawable.u1f631,R.drawable.u1f620,
		R.drawable.u1f621,R.drawable.u1f624,R.drawable.u1f616,R.drawable.u1f606,
		R.drawable.u1f60b,R.drawable.u1f637,R.drawable.u1f60e,R.drawable.u1f634,
		R.drawable.u1f635,R.drawable.u1f632,R.drawable.u1f61f,R.drawable.u1f626,
		R.drawable.u1f627,R.drawable.u1f608,R.drawable.u1f47f,R.drawable.u1f62e,
		R.drawable.u1f62c,R.drawable.u1f610,R.drawable.u1f615,R.drawable.u1f62f,
		R.drawable.u1f636,R.drawable.u1f607,R.drawable.u1f60f,R.drawable.u1f611,
		R.drawable.u1f472,R.drawable.u1f473,R.drawable.u1f46e,R.drawable.u1f477,
		R.drawable.u1f482,R.drawable.u1f476,R.drawable.u1f466,R.drawable.u1f467,
		R.drawable.u1f468,R.drawable.u1f469,R.drawable.u1f474,R.drawable.u1f475,
		R.drawable.u1f471,R.drawable.u1f47c,R.drawable.u1f478,R.drawable.u1f63a,
		R.drawable.u1f638,R.drawable.u1f63b,R.drawable.u1f63d,R.drawable.u1f63c,
		R.drawable.u1f640,R.drawable.u1f63f,R.drawable.u1f639,R.drawable.u1f63e,
		R.drawable.u1f479,R.drawable.u1f47a,R.drawable.u1f648,R.drawable.u1f649,
		R.drawable.u1f64a,R.drawable.u1f480,R.drawable.u1f47d,R.drawable.u1f4a9,
		R.drawable.u1f525,R.drawable.u2728,R.drawable.u1f31f,R.drawable.u1f4ab,
		R.drawable.u1f4a5,R.drawable.u1f4a2,R.drawable.u1f4a6,R.drawable.u1f4a7,
		R.drawable.u1f4a4,R.drawable.u1f4a8,R.drawable.u1f442,R.drawable.u1f440,
		R.drawable.u1f443,R.drawable.u1f445,R.drawable.u1f444,R.drawable.u1f44d,
		R.drawable.u1f44e,R.drawable.u1f44c,R.drawable.u1f44a,R.drawable.u270a,
		R.drawable.u270c,R.drawable.u1f44b,R.drawable.u270b,R.drawable.u1f450,
		R.drawable.u1f446,R.drawable.u1f447,R.drawable.u1f449,R.drawable.u1f448,
		R.drawable.u1f64c,R.drawable.u1f64f,R.drawable.u261d,R.drawable.u1f44f,
		R.drawable.u1f4aa,R.drawable.u1f6b6,R.drawable.u1f3c3,R.drawable.u1f483,
		R.drawable.u1f46b,R.drawable.u1f46a,R.drawable.u1f46c,R.drawable.u1f46d,
		R.drawable.u1f48f,R.drawable.u1f491,R.drawable.u1f46f,R.drawable.u1f646,
		R.drawable.u1f645,R.drawable.u1f481,R.drawable.u1f64b,R.drawable.u1f486,
		R.drawable.u1f487,R.drawable.u1f485,R.drawable.u1f470,R.drawable.u1f64e,
		R.drawable.u1f64d,R.drawable.u1f647,R.drawable.u1f3a9,R.drawable.u1f451,
		R.drawable.u1f452,R.drawable.u1f45f,R.drawable.u1f45e,R.drawable.u1f461,
		R.drawable.u1f460,R.drawable.u1f462,R.drawable.u1f455,R.drawable.u1f454,
		R.drawable.u1f45a,R.drawable.u1f457,R.drawable.u1f3bd,R.drawable.u1f456,
		R.drawable.u1f458,R.drawable.u1f459,R.drawable.u1f4bc,R.drawable.u1f45c,
		R.drawable.u1f45d,R.drawable.u1f45b,R.drawable.u1f453,R.drawable.u1f380,
		R.drawable.u1f302,R.drawable.u1f484,R.drawable.u1f49b,R.drawable.u1f499,
		R.drawable.u1f49c,R.drawable.u1f49a,R.drawable.u2764,R.drawable.u1f494,
		R.drawable.u1f497,R.drawable.u1f493,R.drawable.u1f495,R.drawable.u1f496,
		R.drawable.u1f49e,R.drawable.u1f498,R.drawable.u1f48c,R.drawable.u1f48b,
		R.drawable.u1f48d,R.drawable.u1f48e,R.drawable.u1f464,R.drawable.u1f465,
		R.drawable.u1f4ac,R.drawable.u1f463,R.drawable.u1f4ad};

	/**
	 * Any view that is not an EditText makes the cast throw ClassCastException; passing null
	 * clears the target, and taps then do nothing.
	 */
	public void setRelatedView(View view){
		Log.d("TAG", "setRelatedView");
		
	    mRelatedView = (EditText)view;
	}

	/**
	 * Only defers to the base class; the static mRelatedView is not cleared here.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 							Bundle savedInstanceState) {
 		// attachToRoot is false because the fragment machinery attaches the returned view;
 		// container only supplies layout parameters.
 		View v = inflater.inflate(R.layout.emoji_frag, container, false);
 		EmojiFragmentAdapter adapter = new EmojiFragmentAdapter(
 				PeeeM.getAppContext(), people);
 		gridView = (GridView)v.findViewById(R.id.gridView);
 		gridView.setAdapter(adapter);
 		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(mRelatedView != null){
					// Replace the current selection with the emoji's text and put the cursor after it
					int start = mRelatedView.getSelectionStart();
					// With no selection start equals end, so nothing is removed and the text goes
					// in at the cursor.
					int end = mRelatedView.getSelectionEnd();
					// The key is whatever the adapter returns for the tapped position.
					String str = PMEmojiSpannable.emoticons_lookup.get(parent.getItemAtPosition(position));
					String origin = mRelatedView.getText().toString();
					// Example: in "abcd" with "bc" selected, start is 1 and end is 3, so
					// str_before is "a", str_after is "d", and the new text is "a"+str+"d".
					String str_before = origin.substring(0, start);
					String str_after = origin.substring(end, origin.length());
					// The full new string, not just str, goes through getSpannable, so the field's
					// whole content is rebuilt from plain text on every tap.
					Spannable span = PMEmojiSpannable.getSpannable(str_before+str+str_after);
					mRelatedView.setText(span);
					// setText resets the cursor, so this call must come after it; continuing the
					// example, if str has length 6 the cursor lands at 1+6=7, just after the
					// inserted text.
					mRelatedView.setSelection(start+str.length());
				}
			}
        });
 		return v;
 	}
	
}
