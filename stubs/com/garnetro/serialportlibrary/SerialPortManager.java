package com.garnetro.serialportlibrary;

import com.garnetro.serialportlibrary.listener.OnOpenSerialPortListener;
import com.garnetro.serialportlibrary.listener.OnSerialPortDataListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Stand-in for the serial-port library's port manager (no registry serves that library, nor its
 * native part), written from LightManager's calls only. open checks the device file, sets the
 * line speed of a real tty with stty, and opens the file for reading and writing; a thread hands
 * every byte read to the data listener; send writes the bytes to the file.
 */
public class SerialPortManager {

    private OnOpenSerialPortListener openListener;
    private OnSerialPortDataListener dataListener;
    private InputStream input;
    private OutputStream output;
    private Thread readThread;

    public SerialPortManager setOpenListener(OnOpenSerialPortListener listener) {
        this.openListener = listener;
        return this;
    }

    public SerialPortManager setDataListener(OnSerialPortDataListener listener) {
        this.dataListener = listener;
        return this;
    }

    public boolean open(String path, int baudRate) {
        File device = new File(path);
        if (!device.canRead() || !device.canWrite()) {
            if (openListener != null) {
                openListener.onFail(device, OnOpenSerialPortListener.Status.NO_READ_WRITE_PERMISSION);
            }
            return false;
        }
        try {
            if (!device.isFile()) {
                // a character device: raw mode at the wanted speed
                new ProcessBuilder("stty", "-F", path, String.valueOf(baudRate), "raw", "-echo")
                        .start().waitFor();
            }
        } catch (Exception e) {
            e.getMessage();
        }
        try {
            input = new FileInputStream(device);
            output = new FileOutputStream(device, true);
        } catch (IOException e) {
            release();
            if (openListener != null) {
                openListener.onFail(device, OnOpenSerialPortListener.Status.OPEN_FAIL);
            }
            return false;
        }
        final InputStream in = input;
        readThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[256];
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        int n = in.read(buffer);
                        if (n > 0) {
                            if (dataListener != null) {
                                dataListener.onDataReceived(Arrays.copyOf(buffer, n));
                            }
                        } else {
                            Thread.sleep(50);
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }, "SerialPortRead");
        readThread.setDaemon(true);
        readThread.start();
        if (openListener != null) {
            openListener.onSuccess(device);
        }
        return true;
    }

    public synchronized boolean send(byte[] bytes) {
        if (bytes == null || output == null) {
            return false;
        }
        try {
            output.write(bytes);
            output.flush();
        } catch (IOException e) {
            return false;
        }
        if (dataListener != null) {
            dataListener.onDataSent(bytes);
        }
        return true;
    }

    public synchronized void release() {
        if (readThread != null) {
            readThread.interrupt();
            readThread = null;
        }
        try {
            if (input != null) {
                input.close();
            }
            if (output != null) {
                output.close();
            }
        } catch (IOException e) {
            e.getMessage();
        }
        input = null;
        output = null;
    }
}
