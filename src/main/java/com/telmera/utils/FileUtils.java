/*
 * Static helpers for local files: size and existence checks, creating, deleting and copying files
 * and folders, listing by suffix, finding an extension, opening a file in another app, and queuing
 * a download with the system DownloadManager. Most failures are logged through LogUtil or printed
 * and then swallowed, so callers learn of them only where a boolean is returned. copyFolder walks
 * a tree through copyFile(String, String), and openFile uses fileExt to choose a MIME type.
 */
package com.telmera.utils;

import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;

public class FileUtils {

    private static final String TAG = FileUtils.class.getName();

    public static long getFileSize(File file) {
        // A missing or null file reports 0, the same as an empty one.
        return file == null || !file.exists() ? 0 : file.length();
    }

    /**
     * Parent folders are made first so the file can be created. Failures are only logged, so the
     * file may still not exist afterwards. getParentFile is dereferenced, so the file needs a
     * parent path.
     */
    public static void createNewFile(File file) throws Exception {
        if (!file.getParentFile().exists()) {
            if (!file.getParentFile().mkdirs()) {
                LogUtil.i(TAG,"mkdirs failed, file:" + file.getName());
            }
        }
        if (!file.exists()) {
            if (!file.createNewFile()) {
                LogUtil.i(TAG,"create file failed, file:" + file.getName());
            }
        }
    }

    /**
     * Deletes a file, or a folder one level deep: only plain files inside are removed and
     * subfolders are skipped, so deleting the folder itself fails, and is only logged, while any
     * remain. deleteDir handles nested trees.
     */
    public static void deleteFile(File file) {
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (!f.exists() || !f.isDirectory()) {
                        if (f.exists() && f.isFile() && !f.delete()) {
                            LogUtil.i(TAG,"delete file failed, file:" + f.getName());
                        }
                    }
                }
            }
            if (!file.delete()) {
                LogUtil.i(TAG,"delete file failed, file:" + file.getName());
            }
        } else if (file.exists() && file.isFile()) {
            if (!file.delete()) {
                LogUtil.i(TAG,"delete file failed, file:" + file.getName());
            }
        }
    }

    /**
     * Recursive and depth first: children, subfolders included, are removed before their folder,
     * because File.delete removes only empty folders.
     */
    public static void deleteDir(File file) {
        if (file.exists() && file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f.exists() && f.isDirectory()) {
                        deleteDir(f);
                    } else {
                        if (f.exists() && !f.delete()) {
                            LogUtil.i(TAG,"delete file failed, file:" + f.getName());
                        }
                    }
                }
            }
            if (!file.delete()) {
                LogUtil.i(TAG,"delete file failed, file:" + file.getName());
            }
        } else if (file.exists()) {
            if (!file.delete()) {
                LogUtil.i(TAG,"delete file failed, file:" + file.getName());
            }
        }
    }

    public static boolean copyFile(File src, File dst) {
        boolean ret = true;
        // Both channels are closed whatever happens; a missing source returns false, because
        // FileNotFoundException is an IOException.
        try (FileChannel inChannel = new FileInputStream(src).getChannel();
             FileChannel outChannel = new FileOutputStream(dst).getChannel()) {
            // Copies from offset 0 up to the source size measured when the channel is opened.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } catch (IOException e) {
            LogUtil.e(TAG,e.getMessage());
            ret = false;
        }
        return ret;
    }

    /**
     * Mirrors sDir into dDir by path strings. Only the top target is made, with mkdir, so the
     * parent of dDir must already exist; each subfolder is created by its own recursive call
     * before its contents are copied. If the source cannot be listed, dDir is left created but
     * empty.
     */
    public static void copyFolder(String sDir, String dDir) {

        File f = new File(dDir);
        if (!f.exists()) {
            if (!f.mkdir()) {
                LogUtil.i(TAG,"mkdir failed, file:" + f.getName());
                return;
            }
        }
        File[] fs = new File(sDir).listFiles();
        if (fs == null) {
            return;
        }
        for (File file : fs) {
            String srcFile = sDir + "/" + file.getName();
            String dstFile = dDir + "/" + file.getName();
            if (file.isDirectory()) {
                copyFolder(srcFile, dstFile);
            } else {
                // Uses the String overload, which skips a missing source and only prints errors,
                // so one failed file does not stop the rest.
                copyFile(srcFile, dstFile);
            }
        }
    }

    /**
     * Streams inputStream into newPath in 4 KB chunks and then closes both streams, so the caller
     * must not use inputStream afterwards. Errors are printed, not thrown.
     */
    public static void copyFile(InputStream inputStream, String newPath) {

        int byteread;
        FileOutputStream fs = null;
        try {
            byte[] buffer = new byte[4096];

            try {
                fs = new FileOutputStream(new File(newPath));
                // read returns -1 at end of stream, which ends the loop.
                while ((byteread = inputStream.read(buffer)) >= 0) {
                    fs.write(buffer, 0, byteread);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (fs != null)
                    fs.close();
                if ((inputStream != null))
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same chunked copy from a path. A missing source returns before newPath is touched, and an
     * existing target is overwritten.
     */
    public static void copyFile(String oldPath, String newPath) {

        File oldFile = new File(oldPath);
        File newFile = new File(newPath);

        if (!oldFile.exists()) {
            return;
        }

        FileInputStream inputStream = null;
        FileOutputStream fs = null;
        int byteread;
        try {
            byte[] buffer = new byte[4096];
            try {
                inputStream = new FileInputStream(oldFile);
                fs = new FileOutputStream(newFile);
                while ((byteread = inputStream.read(buffer)) >= 0) {
                    fs.write(buffer, 0, byteread);
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } finally {
            try {
                if (fs != null)
                    fs.close();
                if ((inputStream != null))
                    inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static void openFile(Context context, File file) {

        try {
            String type = "";
            if (file.isDirectory()) {
                type = "*/*";
            } else {
                MimeTypeMap myMime = MimeTypeMap.getSingleton();
                String extension = fileExt(file.getAbsolutePath());
                if (!TextUtils.isEmpty(extension)) {
                    extension = extension.substring(1, extension.length());
                    type = myMime.getMimeTypeFromExtension(extension);
                } else {
                    type = "*/*";
                }
            }

            // Sends a file Uri with FLAG_ACTIVITY_NEW_TASK, so a non-Activity context can start
            // it. If no app can handle it, the user sees the open_file_handler_error toast
            // instead.
            Uri path = Uri.fromFile(file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(path, type);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, context.getString(R.string.open_file_handler_error),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Passes a null file name, so the download is named after the URL's last path segment.
     */
    public static void downloadFile(String url, String path, Context context, String message) {
        downloadFile(url, path, context, null, message);
    }

    /**
     * Does nothing if url, path or context is null. The download goes into the external public
     * directory named by path, with message as its title, over mobile or Wi-Fi but not while
     * roaming. enqueue returns at once while the system downloads.
     */
    public static void downloadFile(String url, String path, Context context, String fileName, String message) {
        if (url == null || path == null || context == null) {
            return;
        }
        File root = new File(path);
        if (!root.exists()) {
            root.mkdirs();
        }
        DownloadManager downloadManager =
                (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        Uri uri = Uri.parse(url);
        if (fileName == null) {
            fileName = uri.getLastPathSegment();
        }
        DownloadManager.Request request = new DownloadManager.Request(uri);
        request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE |
                DownloadManager.Request.NETWORK_WIFI).setAllowedOverRoaming(false)
                .setTitle(message).setDescription(null)
                .setDestinationInExternalPublicDir(path, fileName);

        downloadManager.enqueue(request);
    }

    public static boolean fileExists(String path, String fileName) {
        File f = new File(path + "/" + fileName);
        return f.exists();
    }

    /**
     * Returns the direct children whose names end with suffix, ignoring case; a null suffix keeps
     * all of them. A null or missing folder gives an empty list. A plain file lists as null, which
     * fails inside the try, is printed, and also gives an empty list.
     */
    public static ArrayList<File> listFiles(File file, String suffix) {
        ArrayList<File> filesList = new ArrayList<>();
        try {
            if (file != null && file.exists()) {
                File[] subFiles = file.listFiles();
                for (int i = 0; i < subFiles.length; i++) {
                    File temp = subFiles[i];
                    if (suffix == null || temp.getName().toLowerCase().endsWith(suffix.toLowerCase())) {
                        filesList.add(temp);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filesList;
    }

    /**
     * True only when both paths name existing regular files of equal length; the contents are not
     * compared.
     */
    public static boolean fileSizeEquals(String one, String two) {
        boolean ret = false;
        if (one == null || two == null) {
            return false;
        }
        File file1 = new File(one);
        File file2 = new File(two);
        if (file1.exists() && file1.isFile() && file2.exists() && file2.isFile()) {
            if (file1.length() == file2.length()) {
                ret = true;
            }
        }
        return ret;
    }

    public static String fileExt(String url) {
        if (url.indexOf("?") > -1) {
            url = url.substring(0, url.indexOf("?"));
        }
        if (url.lastIndexOf(".") == -1) {
            return null;
        } else {
            String ext = url.substring(url.lastIndexOf("."));
            if (ext.indexOf("%") > -1) {
                ext = ext.substring(0, ext.indexOf("%"));
            }
            if (ext.indexOf("/") > -1) {
                ext = ext.substring(0, ext.indexOf("/"));
            }
            return ext.toLowerCase();

        }
    }
}
