/*
 * The main preferences screen shows the user's name and login from PMMyself, with toggles for
 * sound and vibration. Tapping the name opens a dialog prefilled with the current name. Confirming
 * sends the new name through PMOutProtocol.STP, stores it in PMMyself and refreshes the label, but
 * only when Util.checkInternet passes; otherwise a toast is shown and nothing changes. Tapping the
 * personalize entry opens PMPersonalize, and each checkbox writes its new state to PMMyself on
 * every click.
 */
package com.alvovik.peeem.ui.preferences;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.alvovik.peeem.PeeeM;
import com.alvovik.peeem.R;
import com.alvovik.peeem.db.PMMyself;
import com.alvovik.peeem.service.PMOutProtocol;
import com.alvovik.peeem.tools.PMActivity;
import com.alvovik.peeem.tools.PMTools;
import com.alvovik.peeem.util.Util;

public class PMPreferences extends PMActivity {

	TextView txtUserName , txtEmail, txtPersonalize, txtStaus;
	CheckBox checkSound,checkVibrate ;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_preferences_screen);
		
		txtUserName = (TextView) findViewById(R.id.text_user_name);
		txtEmail = (TextView) findViewById(R.id.text_user_email);
		txtPersonalize = (TextView) findViewById(R.id.text_user_personalize);
		checkSound = (CheckBox) findViewById(R.id.chk_sound);
		checkVibrate = (CheckBox) findViewById(R.id.chk_vibrate);
		
		txtUserName.setText(PMMyself.getInstance().getName());
		txtEmail.setText(PMMyself.getInstance().getLogin());
		
		// The checkboxes are set before their click listeners are attached, and setChecked does
		// not trigger an OnClickListener, so this restore writes nothing back.
		checkSound.setChecked(PMMyself.getInstance().getSound());
		checkVibrate.setChecked(PMMyself.getInstance().getVibrate());
		
		txtUserName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
	            
	            AlertDialog.Builder alert = new AlertDialog.Builder(PMPreferences.this);

	            final EditText input = new EditText(PMPreferences.this);
	            alert.setView(input);
	            input.setText(PMMyself.getInstance().getName());
	            // Puts the cursor after the prefilled name so that typing appends to it.
	            input.setSelection(input.getText().length());
	            alert.setTitle(Util.getString(R.string.pm_change_name,getBaseContext()));

	            alert.setPositiveButton(Util.getString(R.string.pm_yes,getBaseContext())
	            		, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	// The connectivity check runs when the user confirms, not when the dialog
	                	// opens, so without a connection the typed name is dropped after the
	                	// toast.
	                	if (!Util.checkInternet(PMPreferences.this))
	        			{
	        				PMTools.showToastMessage(PeeeM.getAppContext(), R.string.pm_internet_not_available);
	        			}else
	        			{
		                // Whitespace is trimmed before the value is used, so STP and PMMyself
		                // receive the same string.
		                String value =  input.getText().toString().trim();
		                InputMethodManager imm = (InputMethodManager)getSystemService(
			    		      INPUT_METHOD_SERVICE);
			    		// Hides the keyboard opened for the EditText before the dialog closes.
			    		imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
		                 
		                PMOutProtocol.STP(value);
			    		PMMyself.getInstance().setName(value);
			    		txtUserName.setText(PMMyself.getInstance().getName());
	        			}
	                }
	            });

	            alert.setNegativeButton(Util.getString(R.string.pm_no,getBaseContext())
	            		, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	dialog.cancel();
	                }
	            });

	            alert.show();
			}
		});
		
		txtPersonalize.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    	Intent intent = new Intent(getBaseContext(),PMPersonalize.class);
			        startActivity(intent);		
			}
		});
		
		checkSound.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The click listener runs after the checkbox has toggled, so isChecked already
				// holds the new state.
				if(((CheckBox) v).isChecked()){
					PMMyself.getInstance().setSound(true);
				}
				else
				{
					PMMyself.getInstance().setSound(false);
				}
			}
		});
		
		checkVibrate.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(((CheckBox) v).isChecked()){
					PMMyself.getInstance().setVibrate(true);
				}
				else
				{
					PMMyself.getInstance().setVibrate(false);
				}				
			}
		});
	}

}
