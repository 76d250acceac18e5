/*
 * Callback that LightManager forwards serial port open results and data traffic to, adding a
 * readable message on failure.
 */
package com.garnetro.serialportlibrary.control;

import com.garnetro.serialportlibrary.listener.OnOpenSerialPortListener;

import java.io.File;

public interface OnRightListener {

    void onFail(File device, OnOpenSerialPortListener.Status status, String msg);

    void onSuccess(File device);

    void onDataReceived(byte[] bytes);

    void onDataSent(byte[] bytes);
}
