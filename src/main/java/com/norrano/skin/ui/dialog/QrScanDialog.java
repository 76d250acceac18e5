/*
 * Dialog that shows a QR code and polls for its scan result. requestQrCode asks the server for a
 * code, loads its image with Glide, keeps its id, and starts a Timer that runs ScanStatusTask
 * every 2000 ms. onCustomerResult handles a poll result: a real customer id closes the dialog and
 * opens CameraActivity with that id, while "-1" with status 12 shows an error and schedules a new
 * request. Failed requests are retried after 3 seconds through DialogRefreshRunnable on the state
 * handler. The context must be a BaseActivity for the toasts.
 */
package com.norrano.skin.ui.dialog;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;

import butterknife.BindView;

import com.alibaba.fastjson.JSON;
import com.norrano.skin.ui.activity.BaseActivity;
import com.norrano.skin.ui.activity.CameraActivity;

import com.bumptech.glide.Glide;

import app.net.http.HttpClient;
import app.ui.dialog.BaseDialog;
import app.ui.dialog.DialogRefreshRunnable;
import app.ui.dialog.ScanStatusTask;
import app.util.AppConfig;
import app.util.AppUtils;
import app.util.ResourceUtils;
import app.util.SkinBootstrap;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import okhttp3.Response;

public class QrScanDialog extends BaseDialog implements View.OnClickListener {
    public static final String tag = QrScanDialog.class.getName();

    @BindView(2131296409)
    public ImageView dismissIv;
    @BindView(2131296629)
    public ImageView qrIv;

    public String qrId;
    /**
     * Reset to 30 each time a new code is shown.
     */
    public int expireSeconds = 30;
    /**
     * The task and its timer are kept so cancelTimers can stop polling; both are null when no
     * polling is running.
     */
    public TimerTask refreshTask;
    public Timer refreshTimer;

    public QrScanDialog(Context context, int i) {
        super(context);
    }

    public final void requestQrCode() {
        // 发起请求以获取二维码地址
        Map<String, Object> params = new HashMap<>();
        params.put("biz", "24");
        params.put("expire", 1800);

        HttpClient.getInstance().get(
                "/skinSrv/qrcode/createQr",
                params,
                new HttpClient.ResponseCallback() {
                    @Override
                    public void onError(Response response, Exception exp) {
                        if (response != null) {
                            response.code();
                        } else {
                            exp.getMessage();
                        }

                        // A response with a positive HTTP code gets the generic error text; a null
                        // response, meaning no reply at all, gets the network error text.
                        if (response != null && response.code() > 0) {
                            ((BaseActivity) context).showToast(
                                    ResourceUtils.getStringByName(context, "error_19999")
                            );
                        } else {
                            ((BaseActivity) context).showToast(
                                    ResourceUtils.getStringByName(context, "network_error")
                            );
                        }

                        // Retrying after 3000 ms means a failed request is tried again instead of
                        // leaving the dialog without a code.
                        state.postDelayed(new DialogRefreshRunnable(QrScanDialog.this), 3000L);
                    }

                    @Override
                    public void onSuccess(Object result, Response response) {
                        // The body is parsed as the HashMap class passed last to get. "code" must
                        // be an Integer or the cast below throws.
                        Map<String, Object> data = (Map<String, Object>) result;
                        SkinBootstrap.isResponseValid(data);

                        // A code of 0 means success. Any other code, for example 5, shows the
                        // string named "error_5"; a missing code falls to the same branch as
                        // "error_null".
                        if (data.containsKey("code") &&
                                0 == ((Integer) data.get("code")).intValue()) {
                            // 返回成功

                            // 更新二维码地址
                            qrId = (String) data.get("id");
                            Glide.with(context).load(data.get("qr_data"))
                                    .into(qrIv);

                            // Old timers are cancelled first so a repeated request does not leave
                            // two pollers running.
                            cancelTimers();
                            expireSeconds = 30;
                            refreshTimer = new Timer();
                            refreshTask = new ScanStatusTask(QrScanDialog.this);
                            // A delay of 0 polls at once, then every 2000 ms.
                            refreshTimer.schedule(refreshTask, 0, 2000);
                        } else {
                            // 返回失败
                            ((BaseActivity) context).showToast(
                                    ResourceUtils.getStringByName(
                                            context,
                                            "error_" + data.get("code")
                                    )
                            );

                            state.postDelayed(new DialogRefreshRunnable(QrScanDialog.this), 3000L);
                        }

                        JSON.toJSONString(data);
                    }
                },
                HashMap.class
        );
    }

    public final void cancelTimers() {
        if (this.refreshTask != null) {
            this.refreshTask.cancel();
            this.refreshTask = null;
        }

        if (this.refreshTimer != null) {
            this.refreshTimer.cancel();
            this.refreshTimer = null;
        }
    }

    /**
     * Handles one poll result. The timers are stopped first so that no further poll overlaps this
     * handling.
     */
    public static void onCustomerResult(QrScanDialog ctx, Map<String, Object> data) {
        ctx.cancelTimers();

        Intent intent = new Intent(ctx.context, CameraActivity.class);
        // customer_id must be present or toString throws; the value "-1" is taken to mean there is
        // no customer.
        String customerId = data.get("customer_id").toString();

        if ("-1".equals(customerId)) {
            // Only status 12 shows the error and schedules a new request in 3 s; any other status
            // with id "-1" leaves polling stopped and schedules nothing.
            if (12 == ((Integer) data.get("status")).intValue()) {
                ((BaseActivity) ctx.context).showToast(
                        ResourceUtils.getStringByName(
                                ctx.context,
                                "home_dialog_customer_error"
                        )
                );

                ctx.state.postDelayed(new DialogRefreshRunnable(ctx), 3000L);
            }
        } else {
            ctx.dismissDialog();
            ctx.cancelTimers();

            // CameraActivity gets the id under the same "customer_id" key it had in the result.
            intent.putExtra("customer_id", customerId);
            ctx.context.startActivity(intent);
        }
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // Cancelling after the base dismiss stops polling whenever the dialog closes through this
        // method.
        cancelTimers();
    }

    @Override
    public void onClick(View v) {
        // Clicks on this first id are ignored; the close icon and the QR image are matched by
        // their bound ids below.
        if (v.getId() != 2131296580) {
            if (v.getId() == 2131296409) {
                // 关闭扫描对话框
                super.dismiss();

                cancelTimers();
            } else if (v.getId() == 2131296629) {
                // Without an access token the login screen is opened, yet a new code is still
                // requested right after.
                if (AppUtils.isBlank(AppConfig.accessToken)) {
                    SkinBootstrap.gotoLogin(context);
                }
                // 发起请求以获取二维码地址
                requestQrCode();
            }
        }
    }

    /**
     * 设置对话框是否可以关闭
     */
    @Override
    public void setCancelable(boolean flag) {
        // The close icon is shown only while the dialog can be cancelled, the same rule that is
        // applied to back-key and outside-touch closing.
        if (flag) {
            this.dismissIv.setVisibility(View.VISIBLE);
        } else {
            this.dismissIv.setVisibility(View.GONE);
        }

        super.setCancelable(flag);
        this.setCanceledOnTouchOutside(flag);
    }

    // dismisses without the timer cleanup of the overridden dismiss()
    private void dismissDialog() {
        super.dismiss();
    }
}
