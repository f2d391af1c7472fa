package com.lorsator.emapp;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import cloud.CloudServer;
import device.DeviceStandIn;

/**
 * Starts the app as a user would: the cloud and device stand-ins on 127.0.0.1, then the launcher
 * activity of the manifest, resolved as Android resolves it. Writes the first screen to
 * target/screen.png (or -Dscreen.out) and prints its visible texts.
 * Run: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        CloudServer cloud = CloudServer.start();
        DeviceStandIn device = new DeviceStandIn("stubs/device/device.json");
        device.start(0, 0, 0);
        device.useFromApp();
        System.out.println("StartApp: cloud " + cloud.url() + ", device stand-in on 127.0.0.1:" + device.storagePort());

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no LAUNCHER activity in the manifest", launch);
        Class<? extends Activity> activityClass =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // visible() attaches the window, so the decor view below has a laid-out tree to draw.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().visible().get();
        // Runs what the screen posted to the main looper while starting.
        ShadowLooper.idleMainLooper();
        System.out.println("StartApp: started " + activityClass.getName());

        View root = activity.getWindow().getDecorView();
        // Taken from the qualifiers in @Config: 360dp at xxhdpi, a factor of 3, gives 1080 pixels.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        // EXACTLY forces the root to the full display size instead of measuring its content.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        printTexts(root);

        File out = Paths.get(System.getProperty("screen.out", "target/screen.png")).toFile();
        // The absolute form is needed because a bare file name would have a null parent.
        out.getAbsoluteFile().getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // compress returns false when encoding or writing fails; PNG is lossless, so the
            // quality value has no effect.
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
        System.out.println("StartApp: wrote " + out.getAbsolutePath());
        device.stop();
        cloud.stop();
    }

    private static void printTexts(View view) {
        // A hidden view also hides its whole subtree, so nothing below it is printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // An empty text falls back to the hint; String.valueOf turns a missing hint into
            // "null", which the check below drops along with blank strings.
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!"null".equals(shown) && !shown.trim().isEmpty()) {
                System.out.println("StartApp: text \"" + shown + "\"");
            }
        }
        if (view instanceof ViewGroup) {
            // Recurses into children in layout order, matching the order they appear on screen.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
