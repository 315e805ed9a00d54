package com.android.jcj.breedclient2.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Takes a photo with the camera app into a file of the app's pictures folder. The screen gets
 * the result in onActivityResult with request code 3023 and reads the file via getCameraPath.
 */
public class UploadPic {

    public static final int REQUEST_CAMERA = 3023;

    private final Activity activity;
    private String cameraPath;

    public UploadPic(Activity activity) {
        this.activity = activity;
    }

    /**
     * Opens the camera app, asking it to write the photo to a new file.
     */
    public void picPhotoFromCamera() {
        File dir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = new File(activity.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        if (!dir.exists()) {
            dir.mkdirs();
        }
        String name = "IMG_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".jpg";
        File file = new File(dir, name);
        cameraPath = file.getAbsolutePath();

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_CAMERA);
    }

    /**
     * Path of the file the last camera request writes to (null before the first request).
     */
    public String getCameraPath() {
        return cameraPath;
    }
}
