/*
 * Shows the update prompt for one version on the checking activity, reached through the owner's
 * checker. Choosing update records the version, sets the download URL and target path and binds
 * the download service, while choosing cancel records the version as ignored. Both buttons and the
 * early return for a finishing activity clear checkingUpdate so a later check can run.
 */
package app.ui.callback;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spanned;
import android.view.View;

import com.norrano.skin.ui.activity.UpdateCallback;
import com.norrano.skin.ui.service.DownloadFileService;
import com.norrano.skin.ui.widget.MessageDialog;

import java.io.File;

import app.config.ConfigManager;
import app.fileutil.FileUtils;
import app.util.ResourceUtils;

public class UpdateDialogTask implements Runnable {

    private final UpdateCallback owner;
    private final String version;
    private final String notes;
    private final String downloadUrl;

    public UpdateDialogTask(UpdateCallback owner, String version, String notes, String downloadUrl) {
        this.owner = owner;
        this.version = version;
        this.notes = notes;
        this.downloadUrl = downloadUrl;
    }

    @Override
    public void run() {
        if (owner.checker.activity.isFinishing()) {
            owner.checker.activity.checkingUpdate = false;
            return;
        }
        MessageDialog dialog = new MessageDialog(owner.checker.activity);
        String title = ResourceUtils.getStringByName(owner.checker.activity, "update_title");
        if (title == null) {
            title = "Version Update";
        }
        dialog.setTitle(title + "(" + version + ")");
        if (notes != null) {
            // Notes are read as HTML, so tags in them are rendered as formatting rather than shown
            // as text.
            Spanned notesText = Html.fromHtml(notes);
            dialog.msgTv.setText(notesText);
        }
        View.OnClickListener updateListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                owner.checker.activity.checkingUpdate = false;
                ConfigManager.put(false, "updateVersion", version);
                ConfigManager.save(false);
                owner.checker.activity.apkUrl = downloadUrl;
                // The file is named after the version inside the update folder, so a version named
                // v is stored there as v.apk.
                owner.checker.activity.apkPath = FileUtils.getUpdateDir() + File.separator + version + ".apk";
                Intent intent = new Intent(owner.checker.activity, DownloadFileService.class);
                // BIND_AUTO_CREATE starts the service if it is not running, and the activity's
                // downloadConnection then receives the connection.
                owner.checker.activity.bindService(intent, owner.checker.activity.downloadConnection, Context.BIND_AUTO_CREATE);
            }
        };
        dialog.okTv.setVisibility(View.VISIBLE);
        dialog.okTv.setOnClickListener(updateListener);
        View.OnClickListener cancelListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                owner.checker.activity.checkingUpdate = false;
                ConfigManager.put(false, "ignoreVersion", version);
                ConfigManager.save(false);
            }
        };
        dialog.cancelTv.setVisibility(View.VISIBLE);
        dialog.cancelTv.setOnClickListener(cancelListener);
        // The activity may have begun finishing while the dialog was built, and showing a dialog
        // on a finishing activity can fail.
        if (!owner.checker.activity.isFinishing()) {
            dialog.show();
        }
    }
}
