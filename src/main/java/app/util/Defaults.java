/*
 * Defines DEFAULT_CODE, a public static constant that is set to 0.
 */
package app.util;

public class Defaults {
    public static final int DEFAULT_CODE;

    static {
        DEFAULT_CODE = 0;
    }
}
