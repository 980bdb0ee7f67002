/*
 * Renders a view's current drawing into an ARGB bitmap, writes it as a PNG under target/screens
 * and returns the bitmap so a test can also inspect its pixels.
 */
package com.sytanex.nebulos;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Draws a view into target/screens/<name>.png, for looking at what a test showed. */
public final class Screens {
    private Screens() {}

    public static Bitmap save(View root, String name) throws IOException {
        // The view must already be laid out, because createBitmap rejects a zero width or height.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        new File("target/screens").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/screens/" + name + ".png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return shot;
    }
}
