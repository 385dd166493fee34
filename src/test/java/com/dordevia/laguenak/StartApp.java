/*
 * Nothing is asserted: the test fails only when a step throws, such as a screen lacking one of the
 * view ids it reads. For each launcher entry in turn it waits for the list to fill and lays the
 * window out at 1080 by 1920 pixels. It then prints the rows and player state and draws that area
 * into the picture.
 */
package com.dordevia.laguenak;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as Android would: every MAIN/LAUNCHER entry of the manifest is launched through
 * Robolectric's activity controller with the stand-in remote host running, and what each screen
 * shows is printed and saved as target/screenshots/NAME.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h731dp")
public class StartApp {
    @Test
    public void start() throws Exception {
        AudioServiceTest.mediaDevice();
        // The server binds the fixed port 8089, so it cannot start while something else holds that
        // port; closing it at the end frees the port.
        try (StubServer remote = new StubServer(new File("stubs/www"))) {
            AndroidHost host = new AndroidHost();
            Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            for (ResolveInfo entry : host.app.getPackageManager().queryIntentActivities(main, 0)) {
                // asSubclass throws if a listed entry is not an Activity class.
                Class<? extends Activity> screen = Class.forName(entry.activityInfo.name).asSubclass(Activity.class);
                Activity activity = host.launch(screen).get();
                RecyclerView list = activity.findViewById(R.id.recycler);
                // Polls for up to five seconds until the list has an adapter with at least one
                // item, settling and sleeping 50 ms between checks. On timeout the screen is
                // printed as it stands, possibly with no rows.
                long end = System.currentTimeMillis() + 5000;
                while (System.currentTimeMillis() < end && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0)) {
                    host.settle();
                    Thread.sleep(50);
                }
                View root = activity.getWindow().getDecorView();
                root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
                root.layout(0, 0, 1080, 1920);
                System.out.println("== " + entry.activityInfo.name + ": " + activity.getTitle());
                for (int i = 0; i < list.getChildCount(); i++) {
                    View row = list.getChildAt(i);
                    // A row is marked current when its view is in the selected state.
                    System.out.println("  row " + i + (row.isSelected() ? " (current)" : "") + ": "
                            + ((TextView) row.findViewById(R.id.row_title)).getText() + " - "
                            + ((TextView) row.findViewById(R.id.row_description)).getText());
                }
                System.out.println("  title: " + ((TextView) activity.findViewById(R.id.track_title)).getText()
                        + "  time: " + ((TextView) activity.findViewById(R.id.time_current)).getText()
                        + " / " + ((TextView) activity.findViewById(R.id.time_total)).getText()
                        + "  play: " + (activity.findViewById(R.id.play).getVisibility() == View.VISIBLE ? "shown" : "hidden")
                        + "  pause: " + (activity.findViewById(R.id.pause).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
                // The bitmap matches the layout size so the drawing fills it. Native graphics mode
                // is what has Robolectric render real pixels into it.
                Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
                root.draw(new Canvas(picture));
                // Pictures are named by simple class name, so two screens sharing one would
                // overwrite each other's file.
                File file = new File("target/screenshots/" + screen.getSimpleName() + ".png");
                file.getParentFile().mkdirs();
                try (FileOutputStream out = new FileOutputStream(file)) {
                    // PNG is lossless, so the quality of 100 is ignored.
                    picture.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("  screenshot: " + file);
            }
        }
    }
}
