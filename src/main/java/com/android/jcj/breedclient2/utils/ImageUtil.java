package com.android.jcj.breedclient2.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo helpers of the delivery proof: stamping text onto a photo and reading a file's bytes.
 */
public class ImageUtil {

    /** Longest side a stamped photo is decoded to, so a camera photo fits in memory. */
    private static final int MAX_SIDE = 1600;

    /**
     * Decodes the photo and draws the two text lines at its bottom-left corner (white text on a
     * dark band). An empty line is left out. Null when the file cannot be decoded.
     */
    public static Bitmap doodleBm(String imagePath, String line1, String line2) {
        if (imagePath == null || !new File(imagePath).isFile()) {
            return null;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imagePath, bounds);
        int sample = 1;
        while (bounds.outWidth / (sample * 2) >= MAX_SIDE || bounds.outHeight / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        Bitmap source = BitmapFactory.decodeFile(imagePath, options);
        if (source == null) {
            return null;
        }
        Bitmap photo = source.copy(Bitmap.Config.ARGB_8888, true);
        if (photo != source) {
            source.recycle();
        }
        if (photo == null) {
            return null;
        }

        int width = photo.getWidth();
        int height = photo.getHeight();
        float textSize = Math.max(12f, Math.min(width, height) / 24f);
        float margin = textSize / 2f;

        Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setColor(Color.WHITE);
        textPaint.setTextSize(textSize);
        textPaint.setShadowLayer(2f, 1f, 1f, Color.BLACK);

        int lines = 0;
        if (!StringUtil.isEmpty(line1)) {
            lines++;
        }
        if (!StringUtil.isEmpty(line2)) {
            lines++;
        }
        if (lines == 0) {
            return photo;
        }

        Canvas canvas = new Canvas(photo);
        float lineHeight = textSize * 1.3f;
        float bandTop = height - margin * 2 - lineHeight * lines;
        Paint bandPaint = new Paint();
        bandPaint.setColor(Color.argb(96, 0, 0, 0));
        canvas.drawRect(0, bandTop, width, height, bandPaint);

        float baseline = bandTop + margin + textSize;
        if (!StringUtil.isEmpty(line1)) {
            canvas.drawText(line1, margin, baseline, textPaint);
            baseline += lineHeight;
        }
        if (!StringUtil.isEmpty(line2)) {
            canvas.drawText(line2, margin, baseline, textPaint);
        }
        return photo;
    }

    /**
     * All bytes of the file, or null when it cannot be read.
     */
    public static byte[] getImageByte(String path) {
        if (path == null) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
