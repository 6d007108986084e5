/*
 * Tests the workout timer screen while driving its seconds by hand. open() creates the activity,
 * cancels the real one-second timer and removes any counter runnable already posted, and only then
 * starts and resumes it. tick() then calls counterRunnable directly, so each count on screen is
 * deterministic. Exercises are saved through Helper and passed by id. Private timers are read by
 * reflection, cancelled() probes whether a Timer has stopped, and @After cancels the remaining
 * timers so no timer thread outlives a test. In every run shown, the first tick puts the first
 * entry on screen at its full count.
 */
package hu.galritix.planktime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import hu.galritix.planktime.db.Helper;
import hu.galritix.planktime.model.Exercise;
import hu.galritix.planktime.model.Item;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class TimeActivityTest {
    /**
     * The counter's colour during work (yellow) and during rest (green).
     */
    private static final int YELLOW = Color.parseColor("#ffff00");
    private static final int GREEN = Color.parseColor("#99ff33");
    private final Context app = RuntimeEnvironment.getApplication();
    private final Helper helper = new Helper(app);
    private TimeActivity activity;

    @Before
    public void resetTones() {
        ShadowToneGenerator.reset();
    }

    /** An exercise without rest before; each item is name, duration, rest, reps. */
    private static Exercise exercise(Object... items) {
        Exercise ex = new Exercise();
        ex.setName("Test");
        ex.setRestBefore(0);
        // Each group of four arguments becomes one item; the numbers are unboxed from Integer.
        for (int i = 0; i < items.length; i += 4) {
            Item item = new Item();
            item.setName((String) items[i]);
            item.setDuration((Integer) items[i + 1]);
            item.setRest((Integer) items[i + 2]);
            item.setReps((Integer) items[i + 3]);
            ex.getItems().add(item);
        }
        return ex;
    }

    @After
    public void stopTimers() {
        // Either timer may still be null if the activity never started it.
        for (String name : new String[] {"counterTimer", "idleTimer"}) {
            if (timer(name) != null) timer(name).cancel();
        }
    }

    private ActivityController<TimeActivity> build(Exercise ex) {
        Intent intent = new Intent(app, TimeActivity.class).putExtra("exerciseId", helper.saveExercise(ex));
        return Robolectric.buildActivity(TimeActivity.class, intent);
    }

    private void open(Exercise ex) {
        // The counter timer already exists after create, so it is stopped before start and resume
        // can let a real tick run.
        ActivityController<TimeActivity> controller = build(ex).create();
        activity = controller.get();
        stopRealTimer();
        controller.start().resume().visible();
    }

    private Timer timer(String name) {
        try {
            Field field = TimeActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return (Timer) field.get(activity);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The test drives the ticks itself, so the real one-second timer is stopped. */
    private void stopRealTimer() {
        // Both are stopped so that neither the timer nor a runnable already posted on the handler
        // can advance the counter.
        timer("counterTimer").cancel();
        activity.counterHandler.removeCallbacks(activity.counterRunnable);
    }

    /**
     * Scheduling on a cancelled Timer throws IllegalStateException. On a live timer the probe task
     * is scheduled far ahead and the timer is then cancelled, so probing also stops it.
     */
    private static boolean cancelled(Timer timer) {
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 100000);
            timer.cancel();
            return false;
        } catch (IllegalStateException e) {
            return true;
        }
    }

    private void tick(int times) {
        for (int i = 0; i < times; i++) activity.counterRunnable.run();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private String counter() {
        return text(R.id.textview_counter);
    }

    private List<Integer> tones() {
        List<Integer> tones = new ArrayList<>();
        for (ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) tones.add(tone.type());
        return tones;
    }

    private int icon() {
        return shadowOf(((ImageButton) activity.findViewById(R.id.button_start_stop)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void openBuildsEntriesAndTotalsThenFirstTickOpensPreparation() {
        Exercise ex = exercise("Squat", 30, 10, 0, "Push-up", 0, 15, 12);
        ex.setRestBefore(5);
        ex.setRound(2);
        ex.getItems().get(1).setNameTTS(true);
        open(ex);
        assertEquals("Test", text(R.id.textview_name));
        // The total of 95 is the 60 s of timed work (2 rounds × 30 s) plus the 35 s of pause. Reps
        // (2 × 12 = 24) are shown apart and are not added to it.
        assertEquals("95", text(R.id.textview_sum));
        assertEquals("60", text(R.id.textview_sum_time));
        assertEquals("24", text(R.id.textview_sum_reps));
        assertEquals("35", text(R.id.textview_sum_pause));

        // The 5 s rest before appears as "Preparation", with Squat named as next.
        tick(1);
        assertEquals("Preparation", text(R.id.textview_cur_item_name));
        assertEquals("->Squat", text(R.id.textview_next_item_name));
        assertEquals("05", counter());
    }

    @Test
    public void runCountsDownBeepsColoursAndEndsThenClosesWhenIdle() {
        // Work is 6 s with 2 s of rest, then Last runs 2 s, which makes 10 s in all.
        open(exercise("Work", 6, 2, 0, "Last", 2, 0, 0));
        tick(1);
        assertEquals("Work", text(R.id.textview_cur_item_name));
        assertEquals("->Rest", text(R.id.textview_next_item_name));
        assertEquals("06", counter());
        assertEquals(YELLOW, ((TextView) activity.findViewById(R.id.textview_counter)).getCurrentTextColor());
        assertEquals("[]", tones().toString());

        // After showing 06, two ticks give 04, with 02 elapsed and 10 − 2 = 08 remaining.
        tick(2);
        assertEquals("04", counter());
        assertEquals("02", text(R.id.textview_elapsed_time));
        assertEquals("08", text(R.id.textview_remainder_time));
        tick(4);
        assertEquals("Rest", text(R.id.textview_cur_item_name));
        assertEquals("02", counter());
        assertEquals(GREEN, ((TextView) activity.findViewById(R.id.textview_counter)).getCurrentTextColor());
        // The recorded tone types up to the switch to Rest.
        assertEquals("[27, 27, 27, 27, 27, 25]", tones().toString());

        tick(4);
        // The end shows no next entry and nothing remaining.
        assertEquals("The end", text(R.id.textview_cur_item_name));
        assertEquals("", text(R.id.textview_next_item_name));
        assertEquals("00", text(R.id.textview_remainder_time));
        assertEquals(93, (int) tones().get(tones().size() - 1));
        assertTrue(cancelled(timer("counterTimer")));
    }

    @Test
    public void idleCloseStopsTheIdleTimer() {
        open(exercise("Work", 1, 0, 0));
        // The first tick shows Work and the second reaches the end, which is when the idle timer
        // is set up.
        tick(2);
        Timer idle = timer("idleTimer");
        activity.idleRunnable.run();
        assertTrue(activity.isFinishing());
        assertTrue(cancelled(idle));
    }

    @Test
    public void forwardCountsUpAndMinSecTurnsToSecondsAt59UntilReopened() {
        // The 61 s item uses min:sec display and its rest counts forward.
        Exercise ex = exercise("Long", 61, 3, 0, "End", 5, 0, 0);
        ex.getItems().get(0).setDisplayType(Item.DisplayType.MINSEC);
        ex.getItems().get(0).setRestDir(Item.Direction.FORWARD);
        open(ex);
        tick(1);
        assertEquals("01:01", counter());
        tick(1);
        assertEquals("01:00", counter());
        tick(1);
        // Min:sec display drops to plain seconds once the count falls below a minute.
        assertEquals("59", counter());

        click(R.id.button_skip_prev);
        tick(1);
        // Restarting the entry brings back the min:sec display from its full 61 s.
        assertEquals("01:01", counter());

        click(R.id.button_skip_next);
        tick(1);
        assertEquals("Rest", text(R.id.textview_cur_item_name));
        // A forward rest starts at 00 and counts up.
        assertEquals("00", counter());
        tick(2);
        assertEquals("02", counter());
    }

    @Test
    public void roundLabelShowsTheRoundOfTheEntryOnScreen() {
        Exercise ex = exercise("A", 9, 0, 0, "B", 9, 0, 0);
        ex.setRound(2);
        open(ex);
        tick(1);
        // The label shows the round, then the item's position within that round.
        assertEquals("1/1", text(R.id.textview_round));
        click(R.id.button_skip_next);
        tick(1);
        assertEquals("1/2", text(R.id.textview_round));
        click(R.id.button_skip_next);
        tick(1);
        assertEquals("2/1", text(R.id.textview_round));

        tick(1);
        // The entry has counted one second, so skip-prev restarts it. A second skip-prev then goes
        // back to B of round 1.
        click(R.id.button_skip_prev);
        tick(1);
        assertEquals("A", text(R.id.textview_cur_item_name));
        assertEquals("2/1", text(R.id.textview_round));
        click(R.id.button_skip_prev);
        tick(1);
        assertEquals("B", text(R.id.textview_cur_item_name));
        assertEquals("1/2", text(R.id.textview_round));
    }

    @Test
    public void pauseResumesWithNewTimerAndRestartReopensFirstEntry() {
        open(exercise("A", 9, 0, 0, "B", 9, 0, 0));
        // The first tick shows 09 and the next two count to 08 and 07.
        tick(3);
        Timer running = timer("counterTimer");
        click(R.id.button_start_stop);
        assertEquals(R.drawable.ic_play_circle_outline_white_24dp, icon());
        click(R.id.button_start_stop);
        assertEquals(R.drawable.ic_pause_circle_outline_white_24dp, icon());
        // Resuming creates a new Timer, because a cancelled java.util.Timer cannot take new tasks;
        // the real ticking is stopped again right after.
        assertNotSame(running, timer("counterTimer"));
        stopRealTimer();
        tick(1);
        // One more tick after 07 gives 06, so the paused time was not counted.
        assertEquals("06", counter());

        click(R.id.button_skip_next);
        tick(2);
        // Restart returns to the first entry at its full count with the elapsed time reset.
        click(R.id.button_restart);
        stopRealTimer();
        tick(1);
        assertEquals("A", text(R.id.textview_cur_item_name));
        assertEquals("09", counter());
        assertEquals("00", text(R.id.textview_elapsed_time));
    }

    @Test
    public void skipPressedAroundPauseWaitsForResumeWithOneTimer() {
        open(exercise("A", 9, 0, 0, "B", 9, 0, 0, "C", 9, 0, 0));
        tick(2);
        click(R.id.button_start_stop);
        // A skip made while paused takes effect only after resuming.
        click(R.id.button_skip_next);
        click(R.id.button_start_stop);
        assertEquals(R.drawable.ic_pause_circle_outline_white_24dp, icon());
        stopRealTimer();
        tick(1);
        assertEquals("B", text(R.id.textview_cur_item_name));

        click(R.id.button_skip_next);
        Timer running = timer("counterTimer");
        click(R.id.button_start_stop);
        // Pausing right after a skip keeps the same Timer object, and the icon switches to play.
        assertSame(running, timer("counterTimer"));
        assertEquals(R.drawable.ic_play_circle_outline_white_24dp, icon());
        click(R.id.button_start_stop);
        stopRealTimer();
        tick(1);
        assertEquals("C", text(R.id.textview_cur_item_name));
    }

    @Test
    public void skipPrevRestartsOrGoesBackAndSkipNextMovesOn() {
        open(exercise("A", 5, 0, 0, "B", 5, 0, 0, "C", 5, 0, 0));
        tick(1);
        // On the first entry at its start, skip-prev stays on A.
        click(R.id.button_skip_prev);
        tick(1);
        assertEquals("A", text(R.id.textview_cur_item_name));
        click(R.id.button_skip_next);
        tick(2);
        assertEquals("B", text(R.id.textview_cur_item_name));
        assertEquals("04", counter());
        // B has counted a second, so skip-prev restarts it at 05. Pressed again at B's start, it
        // goes back to A.
        click(R.id.button_skip_prev);
        tick(1);
        assertEquals("B", text(R.id.textview_cur_item_name));
        assertEquals("05", counter());
        click(R.id.button_skip_prev);
        tick(1);
        assertEquals("A", text(R.id.textview_cur_item_name));
        click(R.id.button_skip_next);
        tick(1);
        click(R.id.button_skip_next);
        tick(1);
        click(R.id.button_skip_next);
        tick(1);
        assertEquals("The end", text(R.id.textview_cur_item_name));
    }

    @Test
    public void repsEntryWaitsForButtonsCountingWithinTarget() {
        open(exercise("Push-up", 0, 0, 3, "Plank", 9, 0, 0));
        // A reps entry does not count down on its own: after three ticks it still shows 3 reps
        // left, in blue, with the plus and minus buttons visible.
        tick(3);
        assertEquals("03", counter());
        assertEquals(Color.parseColor("#33ccff"), ((TextView) activity.findViewById(R.id.textview_counter)).getCurrentTextColor());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_reps_inc).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_reps_dec).getVisibility());
        // Minus at 0 stays at 0, then plus gives 1. The counter shows 02 only after the next tick,
        // so the display is refreshed by ticks.
        click(R.id.button_reps_dec);
        click(R.id.button_reps_inc);
        tick(1);
        assertEquals("02", counter());
        assertEquals("1", text(R.id.textview_elapsed_reps));
        assertEquals("2", text(R.id.textview_remainder_reps));
        click(R.id.button_reps_dec);
        assertEquals("0", text(R.id.textview_elapsed_reps));
        click(R.id.button_reps_inc);
        click(R.id.button_reps_inc);
        click(R.id.button_reps_inc);
        click(R.id.button_reps_inc);
        // Plus stops at the target, so four presses from 0 give 3.
        assertEquals("3", text(R.id.textview_elapsed_reps));
        // With the target reached, the next tick moves on to Plank and hides the reps buttons.
        tick(1);
        assertEquals("Plank", text(R.id.textview_cur_item_name));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_reps_inc).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button_reps_dec).getVisibility());
        // Restart clears the counted reps back to 0 of 3.
        click(R.id.button_restart);
        stopRealTimer();
        tick(1);
        assertEquals("0", text(R.id.textview_elapsed_reps));
        assertEquals("3", text(R.id.textview_remainder_reps));
    }

    @Test
    public void spokenCuesAnnounceNextItemAndReadCounterWithToasts() {
        Exercise ex = exercise("Hold", 30, 0, 0, "Crunch", 0, 0, 8);
        ex.setRestBefore(10);
        ex.getItems().get(0).setNameTTS(true);
        ex.getItems().get(0).setDurTTSSec(10);
        ex.getItems().get(1).setNameTTS(true);
        open(ex);
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // The fourth tick takes the 10 s preparation count to 07, which is when the next item's
        // name is spoken and also shown as a toast.
        tick(4);
        assertEquals("Next item is Hold", tts.getLastSpokenText());
        assertEquals("Next item is Hold", ShadowToast.getTextOfLatestToast());

        // With a 10 s spoken interval the remaining seconds are read out at 20 and then at 10.
        tick(7 + 11);
        assertEquals("20", tts.getLastSpokenText());
        assertEquals("20", ShadowToast.getTextOfLatestToast());
        tick(10);
        assertEquals("10", tts.getLastSpokenText());

        tick(10);
        assertEquals("Crunch", text(R.id.textview_cur_item_name));
        int spoken = tts.getSpokenTextList().size();
        click(R.id.button_reps_inc);
        tick(3);
        assertEquals("Next item is The end", tts.getLastSpokenText());
        // During the reps entry exactly one more utterance is made, announcing the end.
        assertEquals(spoken + 1, tts.getSpokenTextList().size());
    }

    @Test
    public void repsEntryReadsOutTheCountAtItsSpokenRepsInterval() {
        Exercise ex = exercise("Push-ups", 0, 0, 12);
        ex.getItems().get(0).setRepsTTS(7);
        open(ex);
        tick(1);
        for (int i = 0; i < 7; i++) click(R.id.button_reps_inc);
        tick(1);
        // 12 reps minus 7 done leaves 05, which is read out because 7 done matches the spoken reps
        // interval.
        assertEquals("05", counter());
        assertEquals("05", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getLastSpokenText());
    }

    @Test
    public void backButtonAndBackKeyStopTimersAndClose() {
        open(exercise("A", 9, 0, 0));
        tick(1);
        // The back button finishes the screen.
        click(R.id.button_back);
        assertTrue(activity.isFinishing());
        assertTrue(cancelled(timer("counterTimer")));

        open(exercise("A", 9, 0, 0));
        // The back key finishes the screen as well.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void recreationStopsTheOldScreensTimers() {
        // setup() is used without stopping the real timer, so the old screen's running timer and
        // speech engine can be checked after recreation.
        ActivityController<TimeActivity> controller = build(exercise("A", 9, 0, 0)).setup();
        activity = controller.get();
        Timer old = timer("counterTimer");
        ShadowTextToSpeech tts = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        activity = controller.recreate().get();
        assertTrue(cancelled(old));
        assertTrue(tts.isShutdown());
    }

    @Test
    public void volumeButtonsAdjustMusic() {
        open(exercise("A", 9, 0, 0));
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        click(R.id.button_vol_down);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        click(R.id.button_vol_up);
        click(R.id.button_vol_up);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void restAfterEndsTheListInItsDirectionAndDisplayType() {
        Exercise tabata = helper.getExercise(helper.getExercises("Tabata").get(0).getId());
        tabata.setRestAfterDir(Item.Direction.FORWARD);
        tabata.setRestAfterDisplayType(Item.DisplayType.MINSEC);
        open(tabata);
        // Tabata's 240 is 160 s of work (8 rounds × 20 s) plus 80 s of pause.
        assertEquals("240", text(R.id.textview_sum));
        assertEquals("80", text(R.id.textview_sum_pause));

        tick(1);
        for (int i = 0; i < 16; i++) {
            click(R.id.button_skip_next);
            tick(1);
        }
        assertEquals("Rest", text(R.id.textview_cur_item_name));
        assertEquals("->The end", text(R.id.textview_next_item_name));
        // A forward rest after the last item, shown as min:sec, starts at 00:00 and counts up.
        assertEquals("00:00", counter());
        tick(1);
        assertEquals("00:01", counter());
    }
}
