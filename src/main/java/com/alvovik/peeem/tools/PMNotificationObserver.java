/*
 * Callback base for PMNotification; notification receives the object given to postNotification.
 */
package com.alvovik.peeem.tools;

public abstract class PMNotificationObserver {

    abstract public void notification(Object obj);
}
