package app.webview;

import android.app.Activity;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import app.fileutil.FileUtils;
import app.image.loader.StringPair;
import app.brabevik.codec.Md5Hasher;
import app.util.AppUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class Base64ImageBridge {

    public final WebPageController owner;

    public Base64ImageBridge(WebPageController owner) {
        this.owner = owner;
    }

    /**
     * 处理base64图片
     */
    @JavascriptInterface
    public String base64ToTmpFile(String base64Data) {
        try {
            // Expects a data URL such as data:image/png;base64,AAAA: after the first colon comes
            // image/png;base64,AAAA, the text between the slash and ;base64, gives the extension
            // png, and the text after base64, is decoded.
            String payload = base64Data.split(":")[1];
            String fileExt = payload.split(";base64,")[0].split("/")[1];
            String base64Code = payload.split("base64,")[1];
            byte[] bytes = Base64.decode(base64Code, Base64.DEFAULT);
            String sourceTmpPath = UUID.randomUUID().toString();
            // The name is 16 characters cut from a salted MD5 of a random UUID, so each call gets
            // a fresh file.
            File mediaFile = new File(FileUtils.getImageDir() + File.separator + Md5Hasher.md5WithKey(sourceTmpPath, Md5Hasher.salt).substring(8, 24) + "." + fileExt);
            Activity context = owner.activity;
            if (!AppUtils.isBlank(bytes)) {
                if (!mediaFile.exists()) {
                    FileUtils.createFile(mediaFile, true);
                }
                try (FileOutputStream tempFileOutputStream = new FileOutputStream(mediaFile)) {
                    tempFileOutputStream.write(bytes);
                    tempFileOutputStream.flush();
                } catch (FileNotFoundException e) {
                    e.getMessage();
                    return "failed";
                } catch (IOException e) {
                    e.getMessage();
                    return "failed";
                }
            }
            // The key hashes the file's absolute path, and both StringPair fields hold that path.
            String key = "https://img/" + Md5Hasher.md5(mediaFile.getAbsolutePath()).toLowerCase() + "." + fileExt;
            WebPageController.resourceCache.put(key, new StringPair(mediaFile.getAbsolutePath(), mediaFile.getAbsolutePath()));

            return key;
        } catch (Exception e) {
            e.getMessage();
        }

        return "failed";
    }

}
