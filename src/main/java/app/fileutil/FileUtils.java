/*
 * Builds the app's storage paths under external storage and performs file work on them: writing
 * and reading text, copying files and folder trees, clearing and deleting folders, listing files
 * and assets recursively, measuring sizes, unzipping archives and saving bitmaps. Every
 * `.`-prefixed folder getter derives from `getRootDir`, while `getImageDir` sits beside the
 * config-named folder. `copyFile` and `saveBitmap` write to a temp file in the target's folder,
 * sync it, rename it onto the target, and remove any leftover temp in `finally`. Failures are
 * mostly reported by returning null, -1 or false, or by silently doing nothing, rather than by
 * throwing. `writeFile` and `readFile` rely on `deleteFile` and `createFile` to prepare the path
 * first.
 */
package app.fileutil;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.bumptech.glide.load.engine.cache.SafeKeyGenerator;
import app.image.UrlCacheKey;
import app.util.AppConfig;
import app.util.AppUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtils {

    /*
     * 获取存储跟目录位置
     *
     * */
    public static String getRootDir() {
        // Root is external storage plus `exampleapp` plus `AppConfig.dirName`, so changing
        // `dirName` moves every folder built on this root at once.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "exampleapp" + File.separator + AppConfig.dirName;
    }

    /*
     * 获取应用目录位置
     *
     * */
    public static String getAppDir() {
        return getRootDir() + "/.app";
    }

    /*
     * 获取本地 H5 目录位置 (整体删除后重新解压)
     *
     * */
    public static String getRootPath() {
        // Returns exactly the same path as `getAppDir`.
        return getAppDir();
    }

    /*
     * 获取资源目录位置
     *
     * */
    public static String getResourceDir() {
        return getRootDir() + "/.resource";
    }

    /*
     * 获取下载目录位置
     *
     * */
    public static String getDownloadDir() {
        return getRootDir() + "/.download";
    }

    /*
     * 获取更新目录 位置
     *
     * */
    public static String getUpdateDir() {
        return getRootDir() + "/.update";
    }

    /*
     * 获取缓存 目录位置
     *
     * */
    public static String getCacheDir() {
        return getRootDir() + "/.cache";
    }

    /*
     * 获取图片目录 位置
     *
     * */
    public static String getImageDir() {
        // Not built on `getRootDir`: it ignores `AppConfig.dirName`, so images stay in one shared
        // `exampleapp/image` folder.
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "exampleapp" + File.separator + "image";
    }

    /*
     * 获取 Mime类型
     *
     * */
    public static String getMimeType(String fileName) {
        // The type is guessed from the name's extension through the platform file-name map; a
        // blank name, or an extension the map does not know, falls back to
        // `application/octet-stream`.
        String fileType = null;
        if (!AppUtils.isBlank(fileName)) {
            fileType = URLConnection.getFileNameMap().getContentTypeFor(fileName);
        }
        if (fileType == null) {
            fileType = "application/octet-stream";
        }
        return fileType;
    }

    /*
     * 格式化文件大小
     *
     * */
    public static String formatSize(long size) {
        if (size == 0) {
            return "0B";
        }
        // `index` counts how many times the size can be divided by 1024 while staying above 1024.
        // For 1536, one division gives 1.5, so the result is "1.50KB"; exactly 1024 stays at index
        // 0 and gives "1024.00B" because the test is strict. `String.format` uses the default
        // locale, so the decimal mark may be a comma.
        int index = 0;
        float dsize = size;
        String[] units = new String[]{"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB"};
        for (float scaled = dsize; scaled > 1024; scaled = scaled / 1024) {
            index++;
        }
        return String.format("%.2f", Double.valueOf(dsize / Math.pow(1024, index))) + units[index];
    }

    /*
     * 获取 Web Cache
     *
     * */
    public static String getWebViewCachePath(String urls) {
        // The loop runs once, over the single url. Glide's `SafeKeyGenerator` hashes the
        // `UrlCacheKey` into a file name, and the method checks the bare name first and then the
        // name with `.0` appended. When neither file exists, the `.0` path is still returned, so
        // callers must check that it exists.
        String path = getCacheDir() + "/webViewCache";
        for (String url : new String[]{urls}) {
            UrlCacheKey key = new UrlCacheKey(url);
            String stringKey = new SafeKeyGenerator().getSafeKey(key);
            File cacheFile = new File(path, stringKey);
            if (cacheFile.exists()) {
                return cacheFile.getAbsolutePath();
            }
            File tempFile = new File(path, stringKey + ".0");
            if (tempFile.exists()) {
                return tempFile.getAbsolutePath();
            }
        }
        UrlCacheKey key = new UrlCacheKey(urls);
        String stringKey = new SafeKeyGenerator().getSafeKey(key);
        return new File(path, stringKey + ".0").getAbsolutePath();
    }

    /*
     * 递归列出 assets 目录下的文件
     *
     * */
    public static List<String> listAssets(Context context, String path) {
        // Any asset name without a dot is treated as a folder and recursed into, and any name with
        // a dot is added as a file. Results are prefixed with `path + "/"`, so an empty `path`
        // yields entries like `/index.html`.
        List<String> list = new ArrayList<>();
        try {
            String[] files = context.getResources().getAssets().list(path);
            if (files == null || files.length == 0) {
                return list;
            }
            for (String file : files) {
                if (!file.contains(".")) {
                    list.addAll(listAssets(context, path + "/" + file));
                    continue;
                }
                list.add(path + "/" + file);
            }
        } catch (Exception e) {
            // A failure part-way through is only printed; the entries collected so far are still
            // returned.
            e.printStackTrace();
        }
        return list;
    }

    /*
     * 写入文件 内容
     *
     * */
    public static void writeFile(String filePath, String str) {
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            File file = new File(filePath);
            // Deleting first makes this a full replace rather than an append, and `createFile`
            // then creates any missing parent folders. All errors are swallowed, so callers cannot
            // tell whether the write happened.
            deleteFile(file);
            createFile(file, true);
            fileOutputStream = new FileOutputStream(file);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(str);
            bufferedWriter.flush();
        } catch (Exception e) {
            e.getMessage();
        } finally {
            // Each close has its own try, so one failing close does not skip the others. The
            // content was already flushed inside the try block.
            try {
                if (fileOutputStream != null) fileOutputStream.close();
            } catch (IOException e) {
                e.getMessage();
            }
            try {
                if (outputStreamWriter != null) outputStreamWriter.close();
            } catch (IOException e) {
                e.getMessage();
            }
            try {
                if (bufferedWriter != null) bufferedWriter.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }
    }

    /*
     * 读取文件 内容
     *
     * */
    public static String readFile(String filePath) {
        FileInputStream fileInputStream = null;
        InputStreamReader inputStreamReader = null;
        BufferedReader reader = null;
        String string = null;
        try {
            File file = new File(filePath);
            // A missing file is created empty, so a missing path reads as "" rather than null;
            // null comes back only when an exception occurs. The reader uses the platform default
            // charset.
            createFile(file, true);
            fileInputStream = new FileInputStream(file);
            inputStreamReader = new InputStreamReader(fileInputStream);
            reader = new BufferedReader(inputStreamReader);
            StringBuffer sb = new StringBuffer("");
            String str = "";
            // `readLine` strips line breaks and nothing re-adds them, so "a\nb" comes back as
            // "ab".
            while ((str = reader.readLine()) != null) {
                sb.append(str);
            }
            string = sb.toString();
        } catch (Exception e) {
            e.getMessage();
            string = null;
        } finally {
            try {
                if (reader != null) reader.close();
            } catch (IOException e) {
                e.getMessage();
            }
            try {
                if (inputStreamReader != null) inputStreamReader.close();
            } catch (IOException e) {
                e.getMessage();
            }
            try {
                if (fileInputStream != null) fileInputStream.close();
            } catch (IOException e) {
                e.getMessage();
            }
        }
        return string;
    }

    /*
     * 复制文件
     * 源文件不存在或为空时不复制
     * */
    public static void copyFile(String oldPath, String newPath) {
        File oldfile = new File(oldPath);
        File newfile = new File(newPath);
        File tempFile = null;
        File metaDir = newfile.getParentFile();
        try {
            // A missing, non-regular or zero-length source raises an exception that the empty
            // catch below swallows, so nothing is copied and the target is left untouched.
            if (!oldfile.isFile() || oldfile.length() == 0) {
                throw new IOException("Source file is missing or empty: " + oldPath);
            }
            // `exists` is checked again after `mkdirs` fails, because another caller may have
            // created the folder in the meantime.
            if (metaDir != null && !metaDir.exists() && !metaDir.mkdirs() && !metaDir.exists()) {
                throw new IOException("Cannot create target directory: " + metaDir.getAbsolutePath());
            }
            // The temp file lives in the target's own folder, so the final rename stays on one
            // filesystem and readers never see a half-written target.
            tempFile = File.createTempFile(newfile.getName(), ".tmp", metaDir);
            try (
                    FileInputStream inStream = new FileInputStream(oldfile);
                    FileOutputStream fs = new FileOutputStream(tempFile)) {
                byte[] buffer = new byte[8192];
                int byteRead;
                while ((byteRead = inStream.read(buffer)) != -1) {
                    fs.write(buffer, 0, byteRead);
                }
                fs.flush();
                // Syncing before the rename makes sure the renamed file's bytes are already on
                // disk.
                fs.getFD().sync();
            }
            if (!tempFile.renameTo(newfile)) {
                throw new IOException("Cannot rename temporary file to target: " + newPath);
            }
        } catch (Exception e) {
        } finally {
            // After a successful rename the temp path no longer exists, so this deletes the temp
            // only when a step failed.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /*
     * 复制整个文件夹的内容
     * */
    public static void copyDir(String oldPath, String newPath) {
        try {
            //创建目标文件夹
            new File(newPath).mkdirs();
            //获取源文件夹
            File nf = new File(oldPath);
            // `list()` returns null when `oldPath` is not a readable folder; the resulting
            // exception is caught below and printed, leaving only the empty target folder.
            String[] files = nf.list();
            for (int i = 0; i < files.length; i++) {
                File temp = null;
                // Avoids a doubled separator when `oldPath` already ends with one.
                if (oldPath.endsWith(File.separator)) {
                    temp = new File(oldPath + files[i]);
                } else {
                    temp = new File(oldPath + File.separator + files[i]);
                }
                // Files are copied byte for byte with a 5 KB buffer, and an existing file of the
                // same name in the target is overwritten.
                if (temp.isFile()) {
                    FileInputStream input = new FileInputStream(temp);
                    FileOutputStream output = new FileOutputStream(newPath + "/" + temp.getName());
                    byte[] b = new byte[1024 * 5];
                    int len;
                    while ((len = input.read(b)) != -1) {
                        output.write(b, 0, len);
                    }
                    output.flush();
                    output.close();
                    input.close();
                }
                if (temp.isDirectory()) {//如果是子文件夹
                    copyDir(oldPath + "/" + files[i], newPath + "/" + files[i]);
                }
            }
        } catch (Exception e) {
            e.getMessage();
            e.printStackTrace();
        }
    }

    /*
     * 清空文件夹
     * */
    public static void clearDir(String filePath) {
        File file = new File(filePath);
        // A missing path or a regular file is ignored.
        if (!file.exists() || !file.isDirectory()) {
            return;
        }
        // An already empty folder is itself deleted. A non-empty one only has its contents removed
        // and is kept.
        if (file.listFiles().length == 0) {
            file.delete();
            return;
        }
        File[] files = file.listFiles();
        int length = file.listFiles().length;
        for (int i = 0; i < length; i++) {
            if (files[i].isDirectory()) {
                // Recursion empties a subfolder but keeps it, so the `delete` that follows is what
                // removes the now-empty subfolder.
                clearDir(files[i].getAbsolutePath());
            }
            files[i].delete();
        }
    }

    /*
     * 创建文件
     * isFile = true 时创建文件
     * */
    public static void createFile(File file, boolean isFile) {
        // An existing path is left alone, whether it is a file or a folder.
        if (file.exists()) {
            return;
        }
        // Parent folders are created even when `isFile` is false. `unzip` relies on this to
        // prepare parents before opening its own output stream.
        if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
        if (file.isDirectory()) {
            file.mkdirs();
            return;
        }
        if (!isFile) {
            return;
        }
        try {
            // A failed create is swallowed, so callers must not assume the file exists afterwards.
            file.createNewFile();
            return;
        } catch (IOException e) {
            e.getMessage();
        }
    }

    /*
     * 获取文件夹目录下的文件
     *
     * */
    public static List<File> listFiles(File file, FilenameFilter filter) {
        List<File> list = new ArrayList<>();
        // The filter is applied at every level, including to folders, so a filter that rejects
        // folders also stops the descent. A path that is not a folder gives null here and an empty
        // list back.
        File[] files = file.listFiles(filter);
        if (files != null && files.length != 0) {
            for (File obj : files) {
                // Names starting with a dot and unreadable entries are skipped. Folders are
                // descended into but never added themselves, so the list holds only files.
                if (!obj.getName().substring(0, 1).equals(".") && obj.canRead()) {
                    if (obj.isDirectory()) {
                        list.addAll(listFiles(obj, filter));
                        continue;
                    }
                    list.add(obj);
                }
            }
        }
        return list;
    }

    /*
     * 解压 zip
     * outdir 输出目录 zipfile 要解压的zip文件
     * @return 释放文件个数
     * */
    public static int unzip(String outdir, String zipfile) {
        try {
            ZipFile zipFile = new ZipFile(zipfile);
            Enumeration<?> enumeration = zipFile.entries();
            ZipEntry zipEntry = null;
            byte[] buffer = new byte[1024];
            int count = 0;
            while (enumeration.hasMoreElements()) {
                zipEntry = (ZipEntry) enumeration.nextElement();
                if (zipEntry.isDirectory()) {
                    // Entry names are appended straight to `outdir`, so `outdir` needs a trailing
                    // separator for entries to land inside it. Without one, `/sd/out` plus `a.txt`
                    // becomes `/sd/outa.txt`, which `isInsideOutputDir` still accepts because it
                    // then checks against the parent `/sd/`.
                    String name = outdir + zipEntry.getName();
                    //目录名按 ISO-8859-1 字节重新以 UTF-8 解码
                    name = new String(name.getBytes("8859_1"), "UTF-8");
                    File dir = new File(name);
                    if (!isInsideOutputDir(outdir, dir)) {
                        throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                    }
                    // `mkdir` creates only the last level. This works when the archive lists
                    // parent folders before their children, and file entries create their own
                    // parents through `createFile`.
                    dir.mkdir();
                    continue;
                }
                File file = new File(outdir + zipEntry.getName());
                if (!isInsideOutputDir(outdir, file)) {
                    throw new IOException("Zip entry outside target directory: " + zipEntry.getName());
                }
                createFile(file, false);
                OutputStream os = new BufferedOutputStream(new FileOutputStream(file));
                InputStream is = new BufferedInputStream(zipFile.getInputStream(zipEntry));
                int len = 0;
                while ((len = is.read(buffer, 0, 1024)) != -1) {
                    os.write(buffer, 0, len);
                }
                is.close();
                os.close();
                // Only file entries are counted. Any exception, including an entry that escapes
                // the output folder, makes the method return -1, and files already extracted are
                // kept.
                count++;
            }
            zipFile.close();
            return count;
        } catch (Exception e) {
            e.getMessage();
        }
        return -1;
    }

    /*
     * 判断解压目标是否位于输出目录内
     * */
    private static boolean isInsideOutputDir(String outdir, File target) throws IOException {
        File baseDir;
        // An empty `outdir` is checked against the current folder. A path without a trailing
        // separator is checked against its parent, matching how `unzip` joins names.
        if (outdir.isEmpty()) {
            baseDir = new File(".");
        } else if (outdir.endsWith("/") || outdir.endsWith(File.separator)) {
            baseDir = new File(outdir);
        } else {
            baseDir = new File(outdir).getAbsoluteFile().getParentFile();
            if (baseDir == null) {
                baseDir = new File(outdir).getAbsoluteFile();
            }
        }
        // Canonical paths resolve `..` and symlinks: with `outdir` `/sd/out/`, entry `../x`
        // resolves to `/sd/x`, which fails the prefix test.
        String base = baseDir.getCanonicalPath();
        String path = target.getCanonicalPath();
        // The trailing separator keeps `/sd/out` from matching `/sd/outer/...`. The second test
        // accepts the target when it is the base folder itself.
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return path.startsWith(base) || (path + File.separator).equals(base);
    }

    /*
     * 保存bitmap 到文件
     */
    public static boolean saveBitmap(Bitmap bitmap, int quality, String filePath, Bitmap.CompressFormat format) {
        // A null bitmap, a null format or a blank path returns false at once, without touching the
        // disk.
        if (bitmap == null || format == null || AppUtils.isBlank(filePath)) {
            return false;
        }
        File targetFile = new File(filePath);
        File parent = targetFile.getParentFile();
        File tempFile = null;
        try {
            if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
                throw new IOException("Cannot create directory: " + parent.getAbsolutePath());
            }
            // `File.createTempFile` throws `IllegalArgumentException` for prefixes shorter than
            // three characters, so a target name like `ab` ends in the catch and returns false.
            tempFile = File.createTempFile(targetFile.getName(), ".tmp", parent);
            boolean saved;
            try (FileOutputStream outputStream = new FileOutputStream(tempFile)) {
                // Quality is clamped to 0–100, so 150 becomes 100 and -5 becomes 0. If `compress`
                // reports failure, false is returned and `finally` removes the temp file.
                saved = bitmap.compress(format, Math.max(0, Math.min(100, quality)), outputStream);
                if (!saved) {
                    return false;
                }
                outputStream.flush();
                outputStream.getFD().sync();
            }
            // Renaming within the same folder replaces the old image in one step once the new
            // bytes are synced.
            if (!tempFile.renameTo(targetFile)) {
                throw new IOException("Cannot replace image file: " + targetFile.getAbsolutePath());
            }
            return true;
        } catch (IOException | IllegalArgumentException ignored) {
            return false;
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
    }

    /*
     * 删除一个文件或文件夹
     * */
    public static void deleteFile(File file) {
        // A missing path is ignored. A folder goes to `deleteRecursive`, so an empty folder passed
        // here stays in place.
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                deleteRecursive(file);
            }
        }
    }

    /*
     * 递归删除文件夹下所有文件及该文件夹，空文件夹不删除
     * */
    public static void deleteRecursive(File fileOrDirectory) {
        // Only existing folders are handled; a plain file passed here is not deleted.
        if (!fileOrDirectory.exists() || !fileOrDirectory.isDirectory()) {
            return;
        }
        File[] childFile = fileOrDirectory.listFiles();
        // An empty folder returns early and is kept, at any depth. A parent that still holds such
        // a folder is not empty, so its own `delete` also leaves it in place.
        if (childFile == null || childFile.length == 0) {
            return;
        }
        for (File child : childFile) {
            if (child.isFile()) {
                child.delete();
            } else {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /*
     * 获取文件夹大小
     * */
    public static long getDirSize(File file) {
        long size = 0;
        // A null input gives 0 and a regular file gives its own length. A path that does not exist
        // reports a length of 0.
        if (file == null) {
            return size;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        // `listFiles` returns null for an unreadable folder, which counts as 0. Otherwise the
        // method sums file lengths and recurses into subfolders; the folders themselves add
        // nothing.
        File[] fileList = file.listFiles();
        if (fileList == null) {
            return size;
        }
        for (int i = 0; i < fileList.length; i++) {
            if (fileList[i].isDirectory()) {
                size = size + getDirSize(fileList[i]);
            } else {
                size = size + fileList[i].length();
            }
        }
        return size;
    }

}
