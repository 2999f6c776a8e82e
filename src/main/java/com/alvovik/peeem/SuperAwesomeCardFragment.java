/*
 * Fragment page that shows one centred line of text taken from its arguments; newInstance is the
 * only place the arguments get set.
 */
package com.alvovik.peeem;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Placeholder pager page that only shows its title. The pager adapters return it for positions
 * they have no page for.
 */
public class SuperAwesomeCardFragment extends Fragment {

	private static final String ARG_POSITION = "position";
	private static final String ARG_TITLE = "title";

	/**
	 * The values go into the argument Bundle so they come back when the system recreates the
	 * fragment; position is stored but the view only reads the title.
	 */
	public static SuperAwesomeCardFragment newInstance(int position, String title) {
		SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
		Bundle b = new Bundle();
		b.putInt(ARG_POSITION, position);
		b.putString(ARG_TITLE, title);
		f.setArguments(b);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView v = new TextView(getActivity());
		v.setGravity(Gravity.CENTER);
		v.setText(getArguments().getString(ARG_TITLE));
		return v;
	}
}
