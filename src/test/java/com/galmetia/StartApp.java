package com.galmetia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

/**
 * Starts the app: launches MainActivity under Robolectric through the real application class and
 * writes a picture of the first screen to target/screenshots/main.png. Run it with
 * mvn test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // The three first-run tutorial steps count as seen, so the picture shows the screen itself.
        android.content.SharedPreferences.Editor shots = org.robolectric.RuntimeEnvironment.getApplication()
                .getSharedPreferences("showcase_internal", android.content.Context.MODE_PRIVATE).edit();
        // Marks tutorial steps 1 to 3 as seen. commit writes them synchronously, before
        // MainActivity reads them.
        for (int id = 1; id <= 3; id++) shots.putBoolean("hasShot" + id, true);
        shots.commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs pending layout work so the decor view has its final size before drawing.
        shadowOf(getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        // The qualifiers give 360 by 640 dp at xhdpi, so the bitmap is 720 by 1280 pixels.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/screenshots/main.png");
        // Creates target/screenshots under the working directory if missing.
        out.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Screenshot written to " + out.getAbsolutePath());
    }
}
