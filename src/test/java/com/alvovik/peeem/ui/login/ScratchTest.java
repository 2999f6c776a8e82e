package com.alvovik.peeem.ui.login;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void launch() throws Exception {
        NewAppInstallation a = Robolectric.buildActivity(NewAppInstallation.class).setup().get();
        assertNotNull(a.findViewById(com.alvovik.peeem.R.id.new_install_existing));
    }
}
