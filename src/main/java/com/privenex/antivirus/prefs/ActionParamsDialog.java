/*
 * Keeps a list of dismiss listeners and forwards a dialog's dismissal to each of them, in the
 * order they were added.
 */
package com.privenex.antivirus.prefs;

import android.content.DialogInterface;

import java.util.ArrayList;

public class ActionParamsDialog {

    public static class Listener {
        public void onDismiss(DialogInterface dialog) { }
    }

    private ArrayList<Listener> mListeners;

    public ActionParamsDialog() {
        mListeners = new ArrayList<>();
    }


    public synchronized void clearListeners() { mListeners.clear(); }
    public synchronized int count() {return mListeners.size();}

    /**
     * Skips a listener that is already in the list, judged by equals, so one listener is not
     * called twice for one dismissal.
     */
    public synchronized void addListener(Listener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(Listener listener) {
        mListeners.remove(listener);
    }

    public void notifyOnDismissListenerListeners(DialogInterface dialog) {
        for (Listener listener : mListeners) {
            listener.onDismiss(dialog);
        }
    }

}
