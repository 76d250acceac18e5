/*
 * Centred message dialog with a message, an OK button and a close icon, where the cancel button,
 * title and divider start hidden. Setting a title reveals the title together with its divider.
 * setCancelable keeps the close icon, back-key cancel and touch-outside cancel in step.
 */
package com.norrano.skin.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrano.skin.R;

import butterknife.BindView;
import butterknife.ButterKnife;

public class MessageDialog extends Dialog {
    @BindView(R.id.cancel)
    public TextView cancelTv;
    @BindView(R.id.ok)
    public TextView okTv;
    @BindView(R.id.message)
    public TextView msgTv;
    @BindView(R.id.title)
    public TextView titleTv;
    @BindView(R.id.dismiss_iv)
    public ImageView dismissIv;
    @BindView(R.id.line_iv)
    public ImageView lineIv;
    public View contentView;

    public MessageDialog(final Context context) {
        super(context, R.style.customDialog);
        contentView = View.inflate(context, R.layout.dialog_message_normal_custom, null);
        setContentView(contentView);
        Window dialogWindow = getWindow();
        WindowManager.LayoutParams lp = dialogWindow.getAttributes();
        lp.gravity = Gravity.CENTER;
        lp.width =  WindowManager.LayoutParams.WRAP_CONTENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        dialogWindow.setAttributes(lp);
        // Binding must follow setContentView, since the @BindView fields are looked up in the
        // decor view and are used immediately below.
        ButterKnife.bind(this, getWindow().getDecorView());

        dismissIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        cancelTv.setVisibility(View.GONE);

        // The title and its divider line become visible only through setTitle.
        titleTv.setVisibility(View.GONE);
        lineIv.setVisibility(View.GONE);
    }

    @Override
    public void setCancelable(boolean cancelable) {
        if (cancelable) {
            dismissIv.setVisibility(View.VISIBLE);
        } else {
            dismissIv.setVisibility(View.GONE);
        }
        super.setCancelable(cancelable);
        // Touch-outside cancel follows the same flag, so a non-cancelable dialog also hides its
        // close icon and ignores the back key.
        setCanceledOnTouchOutside(cancelable);
    }

    @Override
    public void setTitle(int titleId) {
        titleTv.setVisibility(View.VISIBLE);
        lineIv.setVisibility(View.VISIBLE);
        titleTv.setText(titleId);
    }

    @Override
    public void setTitle(CharSequence title) {
        titleTv.setVisibility(View.VISIBLE);
        lineIv.setVisibility(View.VISIBLE);
        titleTv.setText(title);
    }
}
