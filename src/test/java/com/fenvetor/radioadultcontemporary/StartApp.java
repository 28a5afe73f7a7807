/*
 * Starts a StreamServer on port 8000, builds the activity named by the package's launch intent and
 * runs an AppHost, then prints and pictures the screen. With a tap property it searches the view
 * tree for the first list and clicks each row whose item text matches. It then builds the activity
 * that click started and runs the host for the wait time before showing that screen instead. The
 * server is stopped in a finally block, whichever way the run ends.
 */
package com.fenvetor.radioadultcontemporary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (see README), not a test: starts the stream-server stand-in on this machine's
 * port 8000, where the stations' streams point, and runs the app under Robolectric from the
 * launcher activity that the manifest names, with AppHost playing the device's part for its services. It prints the screen's view tree (texts and states)
 * and saves a picture of it to target/screen.png. With -Dtap=TEXT it taps the list row showing
 * TEXT and shows the screen that opens, after -Dwait=SECONDS (default 3) of running.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StreamServer server = new StreamServer(8000).start();
        try {
            Context context = RuntimeEnvironment.getApplication();
            AppHost host = new AppHost(RuntimeEnvironment.getApplication());
            // The package manager answers with the launcher activity from the manifest; its class
            // is loaded by name and must be an Activity, or asSubclass throws ClassCastException.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible before the host
            // runs.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            host.run();

            String tap = System.getProperty("tap");
            // An absent or empty tap property skips straight to showing the launcher screen.
            if ((tap != null) && !tap.isEmpty()) {
                // findList returns null when the screen holds no list, and getCount then fails.
                AbsListView list = findList(activity.getWindow().getDecorView());
                for (int i = 0; i < list.getCount(); i++) {
                    // Matches on String.valueOf of the adapter item, so the item's toString must
                    // equal TEXT exactly. The loop does not stop at the first match.
                    if (tap.equals(String.valueOf(list.getItemAtPosition(i)))) {
                        list.performItemClick(list.getChildAt(i), i, i);
                    }
                }
                // Null means no click started an activity, which is reported as no matching row.
                Intent next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    throw new IllegalArgumentException("No row shows " + tap);
                }
                Class<? extends Activity> screen =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                activity = Robolectric.buildActivity(screen, next).setup().get();
                // wait is in seconds and may be fractional: -Dwait=1.5 gives (long) (1.5 * 1000) =
                // 1500 ms of running.
                host.runFor((long) (Double.parseDouble(System.getProperty("wait", "3")) * 1000));
            }
            show(activity);
        } finally {
            server.stop();
        }
    }

    /**
     * Searches depth-first with children in index order and returns the first AbsListView met, or
     * null.
     */
    private static AbsListView findList(View view) {
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                AbsListView list = findList(group.getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /**
     * Prints a title line and the view tree, then draws the decor view into a bitmap of its
     * laid-out size and writes it as a PNG to the screen property's path.
     */
    private static void show(Activity activity) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("Screen " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
        print(root, "  ");

        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // A relative path resolves against the working directory; FileOutputStream throws if the
        // folder does not exist.
        File file = new File(System.getProperty("screen", "target/screen.png"));
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + file.getAbsolutePath() + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }

    /**
     * Prints one line per view, with the indent growing by two spaces per level. A GONE view is
     * skipped together with all its children, while an INVISIBLE one is still listed.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() == View.GONE) {
            return;
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // Ids made at runtime have no resource entry, and getResourceEntryName then throws
                // Resources.NotFoundException, a RuntimeException caught below.
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException e) {
                // an id without a name
            }
        }
        if (view.getVisibility() == View.INVISIBLE) {
            line.append(" (invisible)");
        }
        if (view instanceof TextView) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        if (view.getContentDescription() != null) {
            line.append(" [").append(view.getContentDescription()).append(']');
        }
        if (view instanceof CompoundButton) {
            line.append(((CompoundButton) view).isChecked() ? " checked" : " unchecked");
        }
        // A determinate bar prints as progress/max, e.g. 40/100; an indeterminate one has no value
        // to show.
        if (view instanceof ProgressBar && !((ProgressBar) view).isIndeterminate()) {
            line.append(" ").append(((ProgressBar) view).getProgress()).append('/').append(((ProgressBar) view).getMax());
        }
        if (!view.isEnabled()) {
            line.append(" disabled");
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
