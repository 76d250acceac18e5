package common.text;

/**
 * String concatenation helpers shared by the web page controller, the start-up code and the light
 * manager.
 */
public final class StringBuilders {

    private StringBuilders() {
    }

    /** A builder holding {@code s}. */
    public static StringBuilder of(String s) {
        return new StringBuilder(s);
    }

    /** A builder holding {@code a + b}. */
    public static StringBuilder of(String a, String b) {
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        return sb;
    }

    /** Appends {@code a} and {@code b} to {@code sb} and returns the whole text. */
    public static String concat(StringBuilder sb, String a, String b) {
        sb.append(a);
        sb.append(b);
        return sb.toString();
    }

    /** {@code a + b}. */
    public static String concat(String a, String b) {
        return a + b;
    }

    /** {@code url + sep + value}, e.g. a query parameter. */
    public static String withParam(String url, String sep, String value) {
        return url + sep + value;
    }

    /** {@code url + fragment}. */
    public static String withFragment(String url, String fragment) {
        return url + fragment;
    }

    /** A builder holding {@code a + b + c}. */
    public static StringBuilder join(String a, String b, String c) {
        StringBuilder sb = new StringBuilder(a);
        sb.append(b);
        sb.append(c);
        return sb;
    }

    /** A builder starting with {@code prefix}. */
    public static StringBuilder prefixed(String prefix) {
        return new StringBuilder(prefix);
    }
}
