/* Stand-in for the Luban image compression library (not served by any registry here): only the members this app calls. */
package com.luban;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Compresses pictures: each one is decoded at a reduced size (power-of-two sampling until its
 * long side is at most 1280 pixels) and written again as a JPEG. Files of at most ignoreBy KB are
 * handed back as they are, and so is any picture whose compressed copy would not be smaller.
 */
public class Luban {

    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 60;

    private final Context context;
    private final List<File> sources;
    private final String targetDir;
    private final int ignoreSizeKb;

    private Luban(Builder builder) {
        this.context = builder.context;
        this.sources = builder.sources;
        this.targetDir = builder.targetDir;
        this.ignoreSizeKb = builder.ignoreSizeKb;
    }

    public static Builder with(Context context) {
        return new Builder(context);
    }

    private List<File> compressAll() throws IOException {
        List<File> results = new ArrayList<File>();
        for (File source : sources) {
            results.add(compress(source));
        }
        return results;
    }

    private File compress(File source) throws IOException {
        if (!source.isFile()) {
            throw new IOException("no such picture: " + source);
        }
        if (source.length() <= ignoreSizeKb * 1024L) {
            return source;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int sampleSize = 1;
        while (longSide / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(source.getAbsolutePath(), options);
        if (bitmap == null) {
            throw new IOException("cannot decode picture: " + source);
        }
        File out = new File(outputDir(), System.currentTimeMillis() + "_" + new Random().nextInt(1000) + ".jpg");
        FileOutputStream stream = new FileOutputStream(out);
        try {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, stream)) {
                throw new IOException("cannot encode picture: " + source);
            }
        } finally {
            stream.close();
            bitmap.recycle();
        }
        if (out.length() == 0 || out.length() >= source.length()) {
            out.delete();
            return source;
        }
        return out;
    }

    private File outputDir() throws IOException {
        File dir = targetDir != null ? new File(targetDir) : new File(context.getCacheDir(), "luban_disk_cache");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create folder " + dir);
        }
        return dir;
    }

    public static class Builder {

        private final Context context;
        private final List<File> sources = new ArrayList<File>();
        private String targetDir;
        private int ignoreSizeKb = 100;

        Builder(Context context) {
            this.context = context;
        }

        /** Folder for the compressed copies (default: the app's cache folder). */
        public Builder setTargetDir(String targetDir) {
            this.targetDir = targetDir;
            return this;
        }

        /** Pictures as File, path String or file Uri. */
        public <T> Builder load(List<T> list) {
            for (T item : list) {
                if (item instanceof File) {
                    sources.add((File) item);
                } else if (item instanceof String) {
                    sources.add(new File((String) item));
                } else if (item instanceof Uri && ((Uri) item).getPath() != null) {
                    sources.add(new File(((Uri) item).getPath()));
                } else {
                    throw new IllegalArgumentException("cannot load " + item);
                }
            }
            return this;
        }

        /** Files of at most this many KB are not compressed. */
        public Builder ignoreBy(int sizeKb) {
            this.ignoreSizeKb = sizeKb;
            return this;
        }

        /** Compresses on the calling thread; one result per loaded picture, in order. */
        public List<File> get() throws IOException {
            return new Luban(this).compressAll();
        }
    }
}
