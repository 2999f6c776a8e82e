/*
 * Same flow as the people grid, but for the place array: onCreateView builds the grid from it, and
 * a tap replaces the selection in the static mRelatedView with the looked-up text. Nothing is
 * inserted until setRelatedView has stored a target.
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

public class EmojiFragmentPlace extends Fragment {
	GridView gridView;
	/**
	 * One target per class, shared by all instances and kept after the view is destroyed.
	 */
	static EditText mRelatedView;
	public static Integer[] place = {R.drawable.u1f3e0,R.drawable.u1f3e1,
		R.drawable.u1f3eb,R.drawable.u1f3e2,R.drawable.u1f3e3,
		R.drawable.u1f3e5,R.drawable.u1f3e6,R.drawable.u1f3ea,
		R.drawable.u1f3e9,R.drawable.u1f3e8,R.drawable.u1f492,
		R.drawable.u26ea,R.drawable.u1f3ec,R.drawable.u1f3e4,
		R.drawable.u1f307,R.drawable.u1f306,R.drawable.u1f3ef,
		R.drawable.u1f3f0,R.drawable.u26fa,R.drawable.u1f3ed,
		R.drawable.u1f5fc,R.drawable.u1f5fe,R.drawable.u1f5fb,
		R.drawable.u1f304,R.drawable.u1f305,R.drawable.u1f303,
		R.drawable.u1f5fd,R.drawable.u1f309,R.drawable.u1f3a0,
		R.drawable.u1f3a1,R.drawable.u26f2,R.drawable.u1f3a2,
		R.drawable.u1f6a2,R.drawable.u26f5,R.drawable.u1f6a4,
		R.drawable.u1f6a3,R.drawable.u2693,R.drawable.u1f680,
		R.drawable.u2708,R.drawable.u1f4ba,R.drawable.u1f681,
		R.drawable.u1f682,R.drawable.u1f68a,R.drawable.u1f689,
		R.drawable.u1f69e,R.drawable.u1f686,R.drawable.u1f684,
		R.drawable.u1f685,R.drawable.u1f688,R.drawable.u1f687,
		R.drawable.u1f69d,R.drawable.u1f68b,R.drawable.u1f683,
		R.drawable.u1f68e,R.drawable.u1f68c,R.drawable.u1f68d,
		R.drawable.u1f699,R.drawable.u1f698,R.drawable.u1f697,
		R.drawable.u1f695,R.drawable.u1f696,R.drawable.u1f69b,
		R.drawable.u1f69a,R.drawable.u1f6a8,R.drawable.u1f693,
		R.drawable.u1f694,R.drawable.u1f692,R.drawable.u1f691,
		R.drawable.u1f690,R.drawable.u1f6b2,R.drawable.u1f6a1,
		R.drawable.u1f69f,R.drawable.u1f6a0,R.drawable.u1f69c,
		R.drawable.u1f488,R.drawable.u1f68f,R.drawable.u1f3ab,
		R.drawable.u1f6a6,R.drawable.u1f6a5,R.drawable.u26a0,
		R.drawable.u1f6a7,R.drawable.u1f530,R.drawable.u26fd,
		R.drawable.u1f3ee,R.drawable.u1f3b0,R.drawable.u2668,
		R.drawable.u1f5ff,R.drawable.u1f3aa,R.drawable.u1f3ad,
		R.drawable.u1f4cd,R.drawable.u1f6a9};
	/**
	 * Unlike the people variant this logs nothing; a non-EditText view still makes the cast throw
	 * ClassCastException.
	 */
	public void setRelatedView(View view){
	    mRelatedView = (EditText)view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}

	@Override
 	public View onCreateView(LayoutInflater inflater, ViewGroup container,
 							Bundle savedInstanceState) {
 		// Reuses the emoji_frag layout, so the gridView id must exist in it.
 		View v = inflater.inflate(R.layout.emoji_frag, container, false);
 		EmojiFragmentAdapter adapter = new EmojiFragmentAdapter(
 				PeeeM.getAppContext(), place);
 		gridView = (GridView)v.findViewById(R.id.gridView);
 		gridView.setAdapter(adapter);
 		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if(mRelatedView != null){
					// Replace the current selection with the emoji's text and put the cursor after it
					int start = mRelatedView.getSelectionStart();
					// When start equals end this is a pure insertion at the cursor.
					int end = mRelatedView.getSelectionEnd();
					String str = PMEmojiSpannable.emoticons_lookup.get(
							parent.getItemAtPosition(position));
					String origin = mRelatedView.getText().toString();
					// Example: with "hi" and the cursor at 2, str_before is "hi" and str_after is
					// empty, so str is appended.
					String str_before = origin.substring(0, start);
					String str_after = origin.substring(end, origin.length());
					// The entire text is passed so the spannable covers everything, not only the
					// new piece.
					Spannable span = PMEmojiSpannable.getSpannable(
							str_before+str+str_after);
					mRelatedView.setText(span);
					// This comes after setText because setText moves the cursor; in the example
					// above, a str of length 4 puts the cursor at 6.
					mRelatedView.setSelection(start+str.length());
				}
			}
        });
 		return v;
 	}
	
}
