/*
 * Shows an incoming-file pop-up screen without a title bar, and the screen can appear over the
 * lock screen.
 */
package com.alvovik.peeem.ui.main;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.alvovik.peeem.R;
import com.alvovik.peeem.tools.PMActivity;

public class PMRecieveFile extends PMActivity{


    private String fileName;
    private Button acceptFile;
    private Button rejectFile;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_file_recieve_pop);


   }

    @Override
    public void onAttachedToWindow() {
        // Same window flags as the call screen: show over the lock screen, dismiss the keyguard,
        // and turn the screen on and keep it on.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

}
