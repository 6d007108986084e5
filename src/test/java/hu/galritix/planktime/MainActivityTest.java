/*
 * Covers the main list screen: how rows are built and cut to fit their width, the play, edit and
 * delete buttons on each row, the new-exercise button, the volume buttons and the Utils helpers
 * the screen uses. Rows are read by child index: 0 play, 1 name, 2 summary, 3 edit, 4 delete.
 * Editor round trips are done by hand: runEditor takes the intent the list started for a result,
 * runs the editor on it and hands its result back through receiveResult, so the list's own result
 * handling does the refreshing. The static start throttle is reset before each test.
 */
package hu.galritix.planktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import hu.galritix.planktime.db.Helper;
import hu.galritix.planktime.model.Exercise;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Helper helper = new Helper(RuntimeEnvironment.getApplication());
    private MainActivity activity;

    @Before
    public void resetStartThrottle() throws Exception {
        // The field is static, as setLong(null, …) shows, so its value would carry over between
        // tests; zeroing it lets each test's first start get past the one-second check.
        Field last = MainActivity.class.getDeclaredField("lastTimeActivityStarting");
        last.setAccessible(true);
        last.setLong(null, 0);
    }

    private MainActivity open() {
        return activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private ViewGroup row(String name) {
        ViewGroup list = activity.findViewById(R.id.main_scroll_view_layout);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            if (((TextView) row.getChildAt(1)).getText().toString().equals(name)) return row;
        }
        return null;
    }

    private List<String> names() {
        ViewGroup list = activity.findViewById(R.id.main_scroll_view_layout);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) ((ViewGroup) list.getChildAt(i)).getChildAt(1)).getText().toString());
        }
        return names;
    }

    private long idOf(String name) {
        return helper.getExercises(name).get(0).getId();
    }

    /**
     * Package-private and static so the editor tests can reuse it. It presses a button on the
     * newest dialog and idles the looper so the button's effects are visible.
     */
    static void clickDialog(int which) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the editor the click opened, lets the user change it and returns its result to the list. */
    private void runEditor(String newName, boolean save) {
        // getNextStartedActivityForResult takes the request off the queue, which is why the edit
        // test only peeks at it first.
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(ExerciseModificationActivity.class.getName(), intent.getComponent().getClassName());
        ExerciseModificationActivity editor =
                Robolectric.buildActivity(ExerciseModificationActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.editText_name)).setText(newName);
        ViewGroup page = (ViewGroup) ((ViewGroup) editor.findViewById(R.id.itemsLinearLayout)).getChildAt(0);
        ((EditText) page.findViewById(R.id.editText_sec)).setText("30");
        if (save) {
            editor.findViewById(R.id.button_exercise_save).performClick();
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        } else {
            editor.findViewById(R.id.button_exercise_cancel).performClick();
        }
        // Hands the editor's result code and intent to the list as if the editor had returned
        // normally.
        shadowOf(activity).receiveResult(intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void listShowsRowsByNameCuttingWhatIsTooWide() {
        StringBuilder longName = new StringBuilder("Long");
        // "Long" followed by 100 repetitions of " exercise" is far wider than a row at xhdpi.
        for (int i = 0; i < 100; i++) longName.append(" exercise");
        Exercise ex = new Exercise();
        ex.setName(longName.toString());
        helper.saveExercise(ex);
        open();

        List<String> names = names();
        // Rows are sorted by name, so the long one falls between Abs of steel and Tabata.
        assertEquals(4, names.size());
        assertEquals("5 min plank", names.get(0));
        assertEquals("Abs of steel", names.get(1));
        String cut = names.get(2);
        assertTrue(cut.endsWith("...") && cut.length() < longName.length());
        // The cut text minus its "..." must be a prefix of the full name.
        assertTrue(longName.toString().startsWith(cut.substring(0, cut.length() - 3)));
        assertEquals("Tabata", names.get(3));
        ViewGroup tabata = row("Tabata");
        assertEquals(5, tabata.getChildCount());
        // 28 px at xhdpi, where the density is 2, is 14 sp at the default font scale.
        assertEquals(28, ((TextView) tabata.getChildAt(2)).getTextSize(), 0);
        // The summary shows the round count followed by each entry's duration and name, with rest
        // marked "R.".
        assertEquals("8 * [20s Ultra intense, 10s R.]", ((TextView) tabata.getChildAt(2)).getText().toString());
    }

    @Test
    public void playStartsTimerOnceWithinASecondCountsUseAndBeeps() {
        open();
        // Reset after open() so only the tone from the play click is recorded.
        ShadowToneGenerator.reset();
        long id = idOf("Tabata");
        row("Tabata").getChildAt(0).performClick();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(TimeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(id, started.getLongExtra("exerciseId", -1));
        // Starting an exercise raises its stored use counter by one.
        assertEquals(1, helper.getExercise(id).getCounter());
        assertEquals(ToneGenerator.TONE_PROP_PROMPT, ShadowToneGenerator.getPlayedTones().get(0).type());
        TimeActivity timer = Robolectric.buildActivity(TimeActivity.class, started).setup().get();
        assertEquals("Tabata", ((TextView) timer.findViewById(R.id.textview_name)).getText().toString());
        timer.onBackPressed();

        // A second start right after the first is ignored: nothing is started and the counter
        // stays at 1.
        row("Tabata").getChildAt(1).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(1, helper.getExercise(id).getCounter());
    }

    @Test
    public void newExerciseSavedInEditorIsListedOnce() {
        open();
        activity.findViewById(R.id.button_new_exercise).performClick();
        runEditor("Wall sit", true);
        assertEquals("[5 min plank, Abs of steel, Tabata, Wall sit]", names().toString());
    }

    @Test
    public void editShowsChangeAfterOkAndLeavesListAfterCancel() {
        open();
        long id = idOf("Tabata");
        row("Tabata").getChildAt(3).performClick();
        // Peeking leaves the request in the queue for runEditor to take.
        Intent edit = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(id, edit.getLongExtra("exerciseId", -1));
        runEditor("Tabata two", true);
        assertEquals("[5 min plank, Abs of steel, Tabata two]", names().toString());

        row("Tabata two").getChildAt(3).performClick();
        Exercise renamed = helper.getExercise(id);
        // The stored row is renamed while the editor is open. Cancelling must not reload the list,
        // so it keeps showing "Tabata two".
        renamed.setName("Renamed elsewhere");
        helper.saveExercise(renamed);
        runEditor("Not saved", false);
        assertEquals("[5 min plank, Abs of steel, Tabata two]", names().toString());
    }

    @Test
    public void deleteAsksThenRemovesExerciseWithItems() {
        open();
        long id = idOf("Tabata");
        row("Tabata").getChildAt(4).performClick();
        // The negative answer keeps the exercise listed.
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(names().contains("Tabata"));

        row("Tabata").getChildAt(4).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[5 min plank, Abs of steel]", names().toString());
        // The exercise's items are removed together with the exercise.
        assertTrue(helper.getExerciseItems(id).isEmpty());
    }

    @Test
    public void volumeButtonsAdjustMusicAndVolumeKeysAreSwallowed() {
        open();
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5, one press down gives 4 and two presses up give 6, so each press moves
        // exactly one step.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.findViewById(R.id.button_vol_down).performClick();
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        activity.findViewById(R.id.button_vol_up).performClick();
        activity.findViewById(R.id.button_vol_up).performClick();
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Volume keys are consumed on both key down and key up. Other keys such as A are passed
        // on, so the call returns false.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertFalse(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
    }

    @Test
    public void utilsCutsTextToWidthAndPlaysTone() {
        Utils utils = new Utils();
        Paint paint = new TextView(RuntimeEnvironment.getApplication()).getPaint();
        String text = "Raised right leg plank with a long summary";
        // The width is one pixel past "Raised right", so the result must fit within it while one
        // more character would not.
        long width = (long) paint.measureText("Raised right") + 1;

        String cut = utils.getOptLengthString(text, paint, width, "...");
        String kept = cut.substring(0, cut.length() - 3);
        assertTrue(cut.endsWith("...") && text.startsWith(kept));
        assertTrue(paint.measureText(cut) < width);
        // Adding the next character back goes over the width, which shows the cut keeps the
        // longest prefix that fits.
        assertTrue(paint.measureText(text.substring(0, kept.length() + 1) + "...") >= width);
        // A width equal to the full text's measure returns the text unchanged, without the
        // ellipsis.
        assertEquals(text, utils.getOptLengthString(text, paint, (long) paint.measureText(text), "..."));
        // When no character fits, only the ellipsis is returned.
        assertEquals("...", utils.getOptLengthString(text, paint, 1, "..."));

        ShadowToneGenerator.reset();
        utils.playTone(ToneGenerator.TONE_PROP_BEEP);
        assertEquals(ToneGenerator.TONE_PROP_BEEP, ShadowToneGenerator.getPlayedTones().get(0).type());
    }
}
