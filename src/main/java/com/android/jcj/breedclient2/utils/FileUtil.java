package com.android.jcj.breedclient2.utils;

import android.content.Context;
import android.os.Environment;

import com.android.jcj.breedclient2.application.MyApplication;

import java.io.File;

/**
 * Folders of the app. Each folder lives under the app's own storage (external when mounted,
 * internal otherwise), is created when asked for, and is returned as an absolute path.
 */
public class FileUtil {

    /**
     * A folder under the app's cache dir, e.g. "BreedClient2/infos" for the saved user file.
     */
    public static String getAppCacheDateFolder(String subPath) {
        Context context = MyApplication.getAppInstance();
        File base = null;
        if (externalMounted()) {
            base = context.getExternalCacheDir();
        }
        if (base == null) {
            base = context.getCacheDir();
        }
        return makeFolder(base, subPath);
    }

    /**
     * A folder under the app's files dir, e.g. "BreedClient2" for the HTTP cache or
     * "BreedClient2/images" for photos.
     */
    public static String getAppSdcardDateFolder(String subPath) {
        Context context = MyApplication.getAppInstance();
        File base = null;
        if (externalMounted()) {
            base = context.getExternalFilesDir(null);
        }
        if (base == null) {
            base = context.getFilesDir();
        }
        return makeFolder(base, subPath);
    }

    /**
     * Deletes the folder and everything in it. True when the folder is gone afterwards; false when
     * the path is not a folder or something in it could not be deleted.
     */
    public static boolean deleteDirectory(String path) {
        if (path == null) {
            return false;
        }
        File dir = new File(path);
        if (!dir.isDirectory()) {
            return false;
        }
        boolean ok = deleteTree(dir);
        return ok && !dir.exists();
    }

    private static boolean deleteTree(File file) {
        boolean ok = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                ok &= deleteTree(child);
            }
        }
        return file.delete() && ok;
    }

    private static boolean externalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private static String makeFolder(File base, String subPath) {
        File dir = (subPath == null || subPath.length() == 0) ? base : new File(base, subPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }
}
