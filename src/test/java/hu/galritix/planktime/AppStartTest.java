/*
 * Starts the app the way a launcher does and prints each row of the main screen as plain text, so
 * the start-up screen can be checked by eye and by assertion. The activity class comes from the
 * package's launch intent rather than being named directly. Rows are read by position: child 1
 * holds the name and child 2 the summary. The test passes only when the rows are exactly the three
 * seeded exercises in name order and every summary is longer than three characters.
 */
package hu.galritix.planktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Starts the app as a launcher does and prints the main screen's rows; the README's start command. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherEntryShowsSeededExercises() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The launch intent is the one the manifest declares for the launcher, so whichever
        // activity it names is the one under test.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        // setup() takes the activity through create, start and resume to visible, so the list is
        // filled before it is read.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        ViewGroup list = activity.findViewById(R.id.main_scroll_view_layout);
        List<String> rows = new ArrayList<>();
        System.out.println("Main screen of " + launcher.getSimpleName() + ":");
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            String name = ((TextView) row.getChildAt(1)).getText().toString();
            String summary = ((TextView) row.getChildAt(2)).getText().toString();
            System.out.println("  [play] " + name + " | " + summary + " [edit] [delete]");
            rows.add(name);
            assertTrue(summary.length() > 3);
        }
        // List.toString gives the bracketed, comma-separated form, which also fixes the row order.
        assertEquals("[5 min plank, Abs of steel, Tabata]", rows.toString());
    }
}
