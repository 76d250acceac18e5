/*
 * Stand-in for the UVC camera library's HandlerThreadHandler, which no package registry serves:
 * only the member the app calls, a Handler on a newly started HandlerThread of the given name.
 */
package com.serenegiant.usb;

import android.os.Handler;
import android.os.HandlerThread;

public class HandlerThreadHandler extends Handler {

    private HandlerThreadHandler(HandlerThread thread) {
        super(thread.getLooper());
    }

    public static HandlerThreadHandler createHandler(String name) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new HandlerThreadHandler(thread);
    }
}
