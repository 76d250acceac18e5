/*
 * Runnable that shows a network check result on the activity held by a DnsLookupCallback, passing
 * the stored code, title, detail and action texts with 0 as the second argument.
 */
package app.ui.callback;

import com.norrano.skin.ui.activity.NetworkActivity;

public final class NetworkErrorTask implements Runnable {
    public final DnsLookupCallback target;
    public final String titleText;
    public final String detailText;
    public final String codeText;
    public final String actionText;

    /**
     * The code text comes before the title here, unlike the field order.
     */
    public NetworkErrorTask(DnsLookupCallback target, String codeText, String titleText, String detailText, String actionText) {
        this.target = target;
        this.codeText = codeText;
        this.titleText = titleText;
        this.detailText = detailText;
        this.actionText = actionText;
    }

    @Override
    public final void run() {
        NetworkActivity.showDetectResult(
                target.activity,
                0,
                codeText,
                titleText,
                detailText,
                actionText);
    }
}
