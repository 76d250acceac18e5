/*
 * Callback contract that delivers either a result URL or an integer code.
 */
package app.ui.callback2;

public interface ResultListener {
    void onResult(String url);

    void onCode(int code);
}
