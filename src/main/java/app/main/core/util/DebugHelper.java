package app.main.core.util;

/**
 * Log level read around the QR requests (a logging remnant; the value is not used).
 */
public class DebugHelper {
    public static int level = 0;
}
