package com.garnetro.serialportlibrary;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;

/**
 * 串口底层操作类
 */
public class SerialPort {

    /**
     * Cached at class load; nothing else in the shown code reads it.
     */
    private static final String SIMPLE_NAME;

    public FileDescriptor fileDescriptor;

    static {
        // The native open and close need this library loaded before any instance exists. A missing
        // library fails class initialisation.
        System.loadLibrary("SerialPort");
        SIMPLE_NAME = SerialPort.class.getSimpleName();
    }

    /**
     * 给予串口权限
     *
     * @param file 串口文件
     * @return true:给予权限成功
     */
    public boolean makeExecutable(File file) {
        // Returns false for a null or missing file without starting a process.
        if (null == file || !file.exists()) {
            return false;
        }

        Process p;
        try {
            // 获取root权限
            p = Runtime.getRuntime().exec("/system/bin/su");
            // 拼写chmod命令
            String cmd = "chmod 777 " + file.getAbsolutePath() + "\n" + "exit\n";
            // 执行命令
            p.getOutputStream().write(cmd.getBytes());
            // closing sends the buffered command and the end of input to su
            p.getOutputStream().close();
            // Success needs su to exit with 0 and the file to be readable, writable and executable
            // afterwards.
            return p.waitFor() == 0
                    && file.canRead() && file.canWrite() && file.canExecute();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 打开串口
     *
     * @param absolutePath 串口地址
     * @param baudrate     波特率
     * @param flags        参数
     * @return 串口
     */
    public native FileDescriptor open(String absolutePath, int baudrate, int flags);

    /**
     * 关闭串口
     *
     * @param fd 串口
     */
    public native void close(FileDescriptor fd);
}
