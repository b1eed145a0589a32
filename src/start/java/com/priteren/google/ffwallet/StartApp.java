package com.priteren.google.ffwallet;

import static galnofen.android.TestSdk.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import backend.BackendServer;

import com.outblaze.google.stargirlrun.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as a user opens it, with Robolectric as the Android host (README, "Start the
 * app": mvn -B test -Dtest=StartApp). The backend stand-in starts; the phone plays its part (its
 * sensors counted some steps today, and the user picks a Google account on the sign-in screen the
 * app opens); once the app has settled, the screen is saved as target/start-screen.png and the
 * steps and coins it shows are printed.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer.get();
        Application app = RuntimeEnvironment.getApplication();
        AppTests.insertSteps(app, 0, 7, 1800, null);
        AppTests.insertSteps(app, 0, 8, 2650, "com.google.android.gms");

        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppTests.pickAccount(activity, "walker@example.com");
        waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !((TextView) activity.findViewById(R.id.total_coins_number)).getText().toString().equals("0");
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        System.out.println("Steps today: " + ((TextView) activity.findViewById(R.id.today_steps_number)).getText()
                + ", coins: " + ((TextView) activity.findViewById(R.id.total_coins_number)).getText()
                + "; screen saved to " + file.getAbsolutePath());
    }
}
