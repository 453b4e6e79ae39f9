/*
 * Launches one Activity of this package under Robolectric, chosen by the "screen" system property,
 * and draws its decor view onto a fixed 720x1280 bitmap saved as PNG. It then walks the view tree
 * and prints the texts that are shown. Host.bindAudioService must run before the activity is
 * built, and Host.runStartedServices after setup.
 */
package com.mivorio.dev794332.app951468;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts one screen as its host would: mvn -B test -Dtest=StartScreen [-Dscreen=ClassName].
 * It saves a screenshot under target/screens/ and prints the texts that the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartScreen {

    @Test
    public void start() throws Exception {
        String name = System.getProperty("screen", "");
        // An unset property gives "", so a plain run or one whose value begins with "$" opens
        // Audio510537.
        if (name.isEmpty() || name.startsWith("$")) {
            name = "Audio510537";
        }
        // The name is resolved in this test's own package, so it must be a simple class name. An
        // unknown name throws ClassNotFoundException, and a non-Activity throws
        // ClassCastException; either fails the test.
        Class<? extends Activity> type = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        Host.bindAudioService();
        Activity activity = Robolectric.buildActivity(type).setup().get();
        Host.runStartedServices();
        View root = activity.getWindow().getDecorView();
        // Exact specs force the view to the bitmap's 720x1280 whatever its content asks for.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 720, 1280);
        Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
        // Real pixels come only from the NATIVE graphics mode set on the class.
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // The result of mkdirs is ignored, so a folder that already exists is fine.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen " + name + " saved to " + file);
        print(root);
    }

    /**
     * Pre-order walk: a view that is INVISIBLE or GONE is skipped together with all its children.
     * Empty texts are not printed. Buttons and EditTexts are TextViews, so their texts print too.
     */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
