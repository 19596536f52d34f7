/*
 * Runs the app's launch activity under Robolectric. It follows each activity that finishes at once
 * to the activity it started, for example MainActivity without a saved name to LoginActivity. The
 * last activity is taken to visible and given one second of main-looper time. Its window is then
 * drawn into target/screen.png and its class name is printed.
 */
package com.fenbevio.bee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app in Robolectric, its host here, as a phone does: `mvn test -Dtest=Start` (see README). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent comes from the package manager, that is, from the manifest's launcher
        // activity.
        ActivityController<? extends Activity> shown = launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // an activity that finishes at once and starts another: the other one is shown
        while (shown.get().isFinishing()) {
            shown = launch(shadowOf(shown.get()).getNextStartedActivity());
        }
        // launch only ran create, so the rest of the lifecycle runs just for the activity that
        // stays shown.
        shown.start().postCreate(null).resume().visible();
        // idleFor moves the looper's clock, so work posted with delays of up to one second runs
        // before drawing.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = shown.get().getWindow().getDecorView();
        // The bitmap has the laid-out size of the window's decor view, and ARGB_8888 keeps
        // transparency.
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream png = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        System.out.println("Showing " + shown.get().getClass().getName() + ", picture in target/screen.png");
    }

    private static ActivityController<? extends Activity> launch(Intent intent) throws ClassNotFoundException {
        // The class is loaded from the intent's component name, so any started activity can be
        // built. asSubclass throws if that class is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).create();
    }
}
