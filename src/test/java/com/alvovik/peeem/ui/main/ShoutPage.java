/*
 * Shared helpers for the shout tests. open logs a user in and returns page 3's fragment once the
 * strip shows the country. user and send make another user post through a raw PeeeMClient. sent
 * waits for a frame the app sent, while row and plus wait for rows built from a list's adapter.
 * Shouts posted with send before open are already there when the page first loads.
 */
package com.alvovik.peeem.ui.main;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alvovik.peeem.AppHarness;
import com.alvovik.peeem.MainActivity;
import com.alvovik.peeem.R;
import com.alvovik.peeem.server.Frame;
import com.alvovik.peeem.server.PeeeMClient;

import java.util.concurrent.Callable;

/** Test helper for the shout jobs: a user on page 3, another user's shouts, the rows shown. */
final class ShoutPage {

    /** Makes the account, logs in as the user does, shows page 3 and waits for the strip's country. */
    static PMShoutView open(String login, String name) throws Exception {
        AppHarness.account(login, login + "-pw", name);
        MainActivity main = AppHarness.logIn(login, login + "-pw");
        MainActivity.pager.setCurrentItem(3);
        PMShoutView page = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            if (f instanceof PMShoutView) {
                page = (PMShoutView) f;
            }
        }
        final View strip = page.getView().findViewById(R.id.categoriesLayout);
        // Waits up to 20 s for France in the strip, and throws on timeout so tests never go on
        // with an unloaded page.
        if (!AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return AppHarness.shows(strip, "France");
            }
        }, 20000)) {
            throw new AssertionError("the strip never showed the country");
        }
        return page;
    }

    /** Another user, online through PeeeMClient. */
    static PeeeMClient user(String login, String name) throws Exception {
        AppHarness.account(login, login + "-pw", name);
        return PeeeMClient.connect(login, login + "-pw");
    }

    /** Ack ids of this test's frames: PeeeMClient restarts at 000001 on each connection, which the server takes for resends. */
    private static int ack = 0x800000;

    /** Sends a shout command as the app builds it and returns the id of the server's SHT answer. */
    static String send(PeeeMClient c, String sub, String json) throws Exception {
        // The frame is built from the ack id, then "SHT", the sub-command and the framed JSON,
        // followed by a newline.
        c.send(Integer.toHexString(ack++), "SHT" + sub + Frame.s(12, json) + "\n");
        Frame sht = c.next("SHT", 10000);
        String s = sht.str(12);
        // The regex keeps the value between the quotes after "id":". For example, {"id":"41",…}
        // gives 41. The leading greedy .* makes the last "id" win, and without a match the whole
        // string is returned.
        return s.replaceAll(".*\"id\":\"([^\"]*)\".*", "$1");
    }

    /** Idles the main looper (where the app's queue is sent from) until the app sent that frame; null after 10 s. */
    static Frame sent(final String login, final String code, final String prefix) throws Exception {
        return AppHarness.sent(login, code, prefix, 10000);
    }

    /** Waits until a row of the list shows the text, and returns that row; null after 15 s. */
    static View row(final ListView list, final String text) throws Exception {
        final View[] found = new View[1];
        AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // The null-adapter test in the loop condition keeps polling until an adapter is
                // set. Calling getView with a null convertView builds a fresh row, so rows are
                // found even if they are not laid out.
                for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                    View v = list.getAdapter().getView(i, null, list);
                    if (AppHarness.shows(v, text)) {
                        found[0] = v;
                        return true;
                    }
                }
                return false;
            }
        }, 15000);
        return found[0];
    }

    /** The "+" of the shout once it shows the count; fails after 15 s. */
    static TextView plus(final ListView list, final String text, final String count) throws Exception {
        final TextView[] plus = new TextView[1];
        if (!AppHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                // The row is rebuilt on each poll, because the count only shows in rows built
                // after it changed. Each row call can itself wait up to 15 s.
                plus[0] = (TextView) row(list, text).findViewById(R.id.plusButton);
                return count.equals(plus[0].getText().toString());
            }
        }, 15000)) {
            throw new AssertionError("the count never showed " + count);
        }
        return plus[0];
    }
}
