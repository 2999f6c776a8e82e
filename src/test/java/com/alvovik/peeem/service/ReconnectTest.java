/*
 * Logs an account in and waits for the server to report it online. It then closes the session on
 * the server side and waits for it to come back, without the test logging in again. A status
 * change after that must reach the account's ss field, which shows the new session carries frames
 * and does not merely exist.
 */
package com.alvovik.peeem.service;

import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.PeeeMServer;

import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReconnectTest {

    @Test
    public void closedSessionReconnectsByItself() throws Exception {
        final PeeeMServer server = AppHarness.server();
        AppHarness.account("again@mail.example", "again-pw", "Again");
        MainActivity main = AppHarness.logIn("again@mail.example", "again-pw");
        // The same poll serves both waits, the first session and the one after the close, each up
        // to 20000 ms.
        Callable<Boolean> online = new Callable<Boolean>() {
            public Boolean call() {
                return server.online("again@mail.example");
            }
        };
        assertTrue("no session", AppHarness.waitFor(online, 20000));

        server.closeSession("again@mail.example");
        assertTrue("no new session", AppHarness.waitFor(online, 20000));

        EditText status = (EditText) main.findViewById(R.id.statsuMessage);
        status.setText("back again");
        status.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue("STM never reached the server", AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return "back again".equals(server.account("again@mail.example").ss);
            }
        }, 15000));
    }
}
