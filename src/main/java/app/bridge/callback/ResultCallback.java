/*
 * Callback taking a request code, a result code and an untyped result object.
 */
package app.bridge.callback;

/**
 * 结果回调
 */
public interface ResultCallback {
    public void onResult(int requestCode, int resultCode, Object data);
}
