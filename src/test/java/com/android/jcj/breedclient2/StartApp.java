/*
 * Starts the login screen under Robolectric, prints the text of its visible views, then lays it
 * out at 720x1280, draws it into a bitmap and saves that as a PNG under target.
 */
package com.android.jcj.breedclient2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.jcj.breedclient2.activitys.LoginActivity;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The README's start: the replacement server and the launcher under Robolectric. Prints what the
 * first screen shows and saves a screenshot of it as target/launcher.png.
 * Run: mvn -B -ntp test -Dtest=StartApp
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        System.out.println("server: " + server.baseUrl());
        LoginActivity login = start(LoginActivity.class);
        View root = login.getWindow().getDecorView();
        print(root);
        // EXACTLY pins the root to 720x1280 whatever its content asks for; measure and layout must
        // come before draw, or the views keep zero size and the bitmap stays empty.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap shot = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        File file = new File("target", "launcher.png");
        // FileOutputStream fails when the target folder is missing.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void print(View v) {
        // A view that is invisible or gone is skipped together with its whole subtree.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            // An empty field prints its hint in brackets, or "[null]" when it has no hint.
            String s = t.getText().length() > 0 ? t.getText().toString() : "[" + t.getHint() + "]";
            System.out.println("screen: " + s);
        }
        if (v instanceof ViewGroup) {
            // Depth-first, children in index order, so lines follow the view tree.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                print(((ViewGroup) v).getChildAt(i));
            }
        }
    }
}
