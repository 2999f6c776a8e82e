/*
 * FragmentActivity base that registers each subclass screen with PeeeM under its runtime class
 * while resumed, and removes it on pause.
 */
package com.alvovik.peeem.tools;

import android.support.v4.app.FragmentActivity;

import com.alvovik.peeem.PeeeM;

public class PMFragmentActivity extends FragmentActivity {

    public PMFragmentActivity() {
        super();
    }

    @Override
    protected void onResume() {

        PeeeM.addActivity(getClass(), this);
        super.onResume();
    }

    @Override
    protected void onPause() {

        PeeeM.removeActivity(getClass());
        super.onPause();
    }
}
