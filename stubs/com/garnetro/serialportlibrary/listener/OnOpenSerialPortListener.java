package com.garnetro.serialportlibrary.listener;

import java.io.File;

/**
 * Stand-in for the serial-port library's open listener (no registry serves that library): told
 * whether SerialPortManager.open succeeded.
 */
public interface OnOpenSerialPortListener {

    void onSuccess(File device);

    void onFail(File device, Status status);

    enum Status {
        NO_READ_WRITE_PERMISSION,
        OPEN_FAIL
    }
}
