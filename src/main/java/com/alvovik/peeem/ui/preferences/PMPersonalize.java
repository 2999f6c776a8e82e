/*
 * A menu screen with two entries: tapping the bubble entry opens PMCustomizeChatBubble, and
 * tapping the font entry opens PMCustomizeFont, each as a new activity on top of this one.
 */
package com.alvovik.peeem.ui.preferences;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.alvovik.peeem.R;
import com.alvovik.peeem.tools.PMActivity;

public class PMPersonalize extends PMActivity {

	TextView txtChangeBubble, txtChangeFont;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_prefernces_customize);
		
		txtChangeFont = (TextView) findViewById(R.id.txt_change_font);
		txtChangeBubble = (TextView) findViewById(R.id.txt_change_bubble);
		txtChangeBubble.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    	// No data is passed to the next screen; it reads and writes PMMyself itself.
			    	Intent intent = new Intent(getBaseContext(),PMCustomizeChatBubble.class);
			        startActivity(intent);		
			}
		});
		
		txtChangeFont.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    	Intent intent = new Intent(getBaseContext(),PMCustomizeFont.class);
			        startActivity(intent);		
			}
		});
	}

}
