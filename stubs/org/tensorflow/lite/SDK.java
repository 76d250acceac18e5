package org.tensorflow.lite;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Stand-in for the kiosk vendor's device SDK (not TensorFlow Lite; the vendor ships it under this
 * name and no registry serves it). Only what the app calls: getInstance(), startup(Context, String)
 * and getDeviceNO(). The device number the vendor reads from its hardware is read here from one
 * setting on the device: the first line of {@code <external storage>/exampleapp/device_no}.
 * Before startup, or without that file, there is no number (null).
 */
public class SDK {

    private static final SDK INSTANCE = new SDK();

    private boolean started;

    public static SDK getInstance() {
        return INSTANCE;
    }

    public void startup(Context context, String channel) {
        this.started = true;
    }

    public String getDeviceNO() {
        if (!started) {
            return null;
        }
        File file = new File(Environment.getExternalStorageDirectory(), "exampleapp/device_no");
        if (!file.isFile()) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line = reader.readLine();
            return line == null ? null : line.trim();
        } catch (Exception e) {
            return null;
        }
    }
}
