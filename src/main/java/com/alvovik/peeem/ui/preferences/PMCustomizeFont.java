/*
 * Lets the user pick a font family and a text size for chat messages, and previews both on two
 * sample message views. onCreate fills one spinner with five family names and another with sizes
 * 11 to 20, restores each spinner's position from PMMyself, and then applies the current
 * selections to the previews directly. Each spinner's listener reapplies its choice to both
 * previews and saves the chosen text and its position back to PMMyself. A saved position indexes
 * these fixed lists, so reordering them changes what a stored position means.
 */
package com.alvovik.peeem.ui.preferences;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.tools.PMActivity;
import com.alvovik.peeem.util.Util;

import java.util.ArrayList;

public class PMCustomizeFont extends PMActivity {

	private Spinner spinnerFont, spinnerSize;
	private TextView incominng, outGoing;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activty_prefernces_change_font);

		spinnerFont = (Spinner) findViewById(R.id.spinner1);
		spinnerSize = (Spinner) findViewById(R.id.spinner2);
		incominng = (TextView) findViewById(R.id.incomming_message);
		// The incoming sample takes the stored bubble drawable as its background; the outgoing one
		// keeps its layout background.
		incominng.setBackgroundResource(PMMyself.getInstance().getBubble());
		
		incominng.setText(Util.getString(R.string.pm_msg_example,this));
		outGoing = (TextView) findViewById(R.id.outgoing_message);
		outGoing.setText(Util.getString(R.string.pm_msg_example,this));
		ArrayList<String> fonts = new ArrayList<String>();
		fonts.add("normal");
		fonts.add("sans");
		fonts.add("serif");
		fonts.add("monospace");
		fonts.add("Arial");
		
		// Size labels must stay parseable as integers, because both the listener and the final
		// setup call Integer.parseInt on the selected item.
		ArrayList<String> size = new ArrayList<String>();
		size.add("11");
		size.add("12");
		size.add("13");
		size.add("14");
		size.add("15");
		size.add("16");
		size.add("17");
		size.add("18");
		size.add("19");
		size.add("20");
	
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, fonts);
		
		spinnerFont.setAdapter(adapter);

		ArrayAdapter<String> sizeAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_list_item_1, size);
		
		spinnerSize.setAdapter(sizeAdapter);

		// Restores the saved family by position before the listener is attached.
		spinnerFont.setSelection(PMMyself.getInstance().getFontPos(), true);

		spinnerFont.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				incominng.setTypeface(Typeface.create(spinnerFont
						.getSelectedItem().toString(), Typeface.NORMAL));
				outGoing.setTypeface(Typeface.create(spinnerFont
						.getSelectedItem().toString(), Typeface.NORMAL));
				
				PMMyself.getInstance().setFontStatus(spinnerFont.
						getSelectedItem().toString());
				PMMyself.getInstance().setFontPos(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		spinnerSize.setSelection(PMMyself.getInstance().getFontSizePos(), true);

		spinnerSize.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int pos, long id) {
				// setTextSize with a plain number uses scaled pixel units, so choosing 14 gives
				// 14sp.
				incominng.setTextSize(Integer.parseInt((spinnerSize
						.getSelectedItem().toString())));
				outGoing.setTextSize(Integer.parseInt((spinnerSize
						.getSelectedItem().toString())));
				
				PMMyself.getInstance().setFontSizeStatus(spinnerSize.
						getSelectedItem().toString());
				
				PMMyself.getInstance().setFontSizePos(pos);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		// Applies the restored selections directly, so the previews match them whether or not the
		// listeners fire for the initial selection.
		incominng.setTextSize(Integer.parseInt((spinnerSize.getSelectedItem()
				.toString())));
		outGoing.setTextSize(Integer.parseInt((spinnerSize.getSelectedItem()
				.toString())));
		incominng.setTypeface(Typeface.create(spinnerFont.getSelectedItem()
				.toString(), Typeface.NORMAL));
		outGoing.setTypeface(Typeface.create(spinnerFont.getSelectedItem()
				.toString(), Typeface.NORMAL));

	}

}
