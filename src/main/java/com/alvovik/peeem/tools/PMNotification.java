/*
 * Process-wide publish and subscribe hub. Observers register under a string key, and
 * postNotification calls each non-null observer listed for that key, in registration order, with
 * the posted object. The single instance is created lazily inside the synchronized getInstance.
 */
package com.alvovik.peeem.tools;

import java.util.ArrayList;
import java.util.HashMap;

public class PMNotification {

    static PMNotification mInstance = null;
    HashMap<String, ArrayList<PMNotificationObserver>> mObservers;

    public static synchronized PMNotification getInstance() {
        if (mInstance == null) {
            mInstance = new PMNotification();
        }
        return mInstance;
    }

    private PMNotification() {
        this.mObservers = new HashMap<String, ArrayList<PMNotificationObserver>>();
    }

    /**
     * Creates the list for a key on its first observer. Registering an observer equal to one
     * already listed is refused and logged as an error.
     */
    public void addObserver(String key, PMNotificationObserver observer) {
        ArrayList<PMNotificationObserver> observable = this.mObservers.get(key);
        if (observable == null) {
            observable = new ArrayList<PMNotificationObserver>();
            this.mObservers.put(key, observable);
        }

        if (!observable.contains(observer)) {
            observable.add(observer);
        } else {
            PMLog.e("PeeeM", "Can't add observer, this observer is already added. Notification: " + key
                    + " / Observable: " + observer);
        }
    }

    public void removeObserver(String key, PMNotificationObserver observer) {
        ArrayList<PMNotificationObserver> observable = this.mObservers.get(key);
        if (observable != null) {
            // Unknown keys and absent observers are ignored; an emptied list stays in the map.
            observable.remove(observer);
        }
    }

    /**
     * The size is reread on each pass, so an observer added under the same key during dispatch is
     * called too. A key whose observers were all removed still has an empty list, so it posts
     * nothing without logging.
     */
    public void postNotification(String key, Object obj) {
        ArrayList<PMNotificationObserver> observable = this.mObservers.get(key);
        if (observable != null) {
            for (int i = 0; i < observable.size(); i++) {
                PMNotificationObserver obs = observable.get(i);
                if (obs != null) {
                    obs.notification(obj);
                }
            }
        } else {
            PMLog.d("pMessenger", "No Observer for: " + key);
        }
    }
}
