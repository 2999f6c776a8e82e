/*
 * Base activity that registers each subclass screen with PeeeM under its runtime class while
 * resumed, and removes it on pause and again on destroy.
 */
package com.alvovik.peeem.tools;

import android.app.Activity;

import com.alvovik.peeem.PeeeM;

public class PMActivity extends Activity {

    public PMActivity() {
        super();
    }

    @Override
    protected void onResume() {

        // getClass() yields the subclass, so each screen is keyed by its own class.
        PeeeM.addActivity(getClass(), this);
        super.onResume();
    }

    @Override
    protected void onPause() {

        PeeeM.removeActivity(getClass());
        super.onPause();
    }

    @Override
    protected void onDestroy() {

        PeeeM.removeActivity(getClass());
        super.onDestroy();
    }
}
