/*
 * Launcher: starts the app with Robolectric as its host, in place of an Android device. It starts
 * the stand-ins (MediaStore Downloads, AndroidKeyStore, PDF renderer and writer, AI server), creates the real MainActivity, prints the texts on its screen and writes a picture of
 * the screen to target/screen.png. Run it with:
 *   mvn test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.priridor.stubs;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.priridor.files.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = {ShadowPdfRenderer.class, ShadowPdfRenderer.ShadowPage.class, ShadowPdfDocument.class},
        qualifiers = "ar-w400dp-h900dp")
public class Start {
    @Test
    public void start() throws Exception {
        MediaStoreProvider.install();
        KeyStoreProvider.install();
        System.out.println("AI stand-in at " + AiServer.start());
        try {
            Activity a = Robolectric.buildActivity(MainActivity.class).setup().get();
            View root = a.getWindow().getDecorView();
            print(root);
            int w = root.getWidth() > 0 ? root.getWidth() : 1080, h = root.getHeight() > 0 ? root.getHeight() : 2200;
            root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, w, h);
            Bitmap shot = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(shot));
            try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen picture: target/screen.png (" + w + "x" + h + ")");
        } finally {
            AiServer.stop();
        }
    }

    static void print(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println("[" + v.getClass().getSimpleName() + "] " + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
    }
}
