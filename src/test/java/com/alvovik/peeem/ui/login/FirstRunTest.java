/*
 * Checks that with nothing stored, the launcher activity stays open and shows both choices: one
 * for an existing account and one for a new one.
 */
package com.alvovik.peeem.ui.login;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alvovik.peeem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void firstRunShowsNewInstallation() {
        NewAppInstallation first = Robolectric.buildActivity(NewAppInstallation.class).setup().get();
        assertFalse(first.isFinishing());
        assertTrue(first.findViewById(R.id.new_install_existing).isShown());
        assertTrue(first.findViewById(R.id.new_install_new).isShown());
    }
}
