/*
 * Starts MainActivity on a host prepared by Host.prepare. It prints the app name and the label of
 * every button and image button in the window, draws the window to target/screens/main.png, then
 * pauses, stops and destroys the activity.
 */
package jp.syravia.kodairabousai;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start under Robolectric, its host: MainActivity, the launcher, through create, start,
 * resume and visible, on a host prepared as a device would be (Host); the screen goes to
 * target/screens/main.png and the labels are printed.
 * Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    @Test
    public void start() throws Exception {
        // The host is prepared before the activity is built, so storage, the tile server and
        // graphics are ready when MainActivity is created.
        Host.prepare();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        View root = activity.getWindow().getDecorView();
        System.out.println("Started " + activity.getClass().getSimpleName() + ": " + activity.getString(R.string.app_name));
        printLabels(root);
        File file = screenshot(root, "main");
        System.out.println("Screen: " + file.getAbsolutePath());
        // The remaining lifecycle steps are run so that MainActivity's pause, stop and destroy
        // code also runs under this test.
        controller.pause().stop().destroy();
    }

    /**
     * Walks the view tree depth first. It prints a Button's text and an ImageButton's resource
     * entry name, and recurses into every ViewGroup's children in order.
     */
    static void printLabels(View view) {
        if (view instanceof Button) {
            System.out.println("  button: " + ((Button) view).getText());
        } else if (view instanceof android.widget.ImageButton) {
            System.out.println("  image button: " + view.getResources().getResourceEntryName(view.getId()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printLabels(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    static File screenshot(View root, String name) throws Exception {
        // Idling the main looper first runs pending layout and posted work so the root has its
        // size. A width or height of 0 would make createBitmap throw.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        // mkdirs creates target/screens on first use, and its result is not checked.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
