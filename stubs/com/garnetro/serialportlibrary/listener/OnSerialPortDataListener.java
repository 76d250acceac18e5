package com.garnetro.serialportlibrary.listener;

/**
 * Stand-in for the serial-port library's data listener (no registry serves that library): bytes
 * read from and written to the open port.
 */
public interface OnSerialPortDataListener {

    void onDataReceived(byte[] bytes);

    void onDataSent(byte[] bytes);
}
