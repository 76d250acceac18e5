/*
 * Ends the app: asks MainApplication to finish all its activities, then exits the process with
 * status 0. The owner's context must have MainApplication as its application context.
 */
package app.util;

import com.norrano.skin.ui.MainApplication;

public class RestartAppRunnable implements Runnable {
    public final DeviceRegisterCallback owner;

    public RestartAppRunnable(DeviceRegisterCallback owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        MainApplication mainApplication = (MainApplication) owner.context.getApplicationContext();
        mainApplication.finishAll();
        System.exit(0);
    }
}
