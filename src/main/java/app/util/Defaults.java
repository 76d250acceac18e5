package app.util;

public class Defaults {
    public static final int DEFAULT_CODE;
    public static int logLevel;

    static {
        DEFAULT_CODE = 0;
    }
}
