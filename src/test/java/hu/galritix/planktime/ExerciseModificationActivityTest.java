/*
 * Drives the exercise editor under Robolectric. Each test opens it empty or for a stored exercise,
 * edits the header fields and the item pages, then checks what save, cancel and back leave in the
 * database and in the result intent. A shared Helper seeds and reads back the same database the
 * editor writes to. open() replaces controller and editor, so items(), page() and dialogMessage()
 * always refer to the editor opened last. Dialog buttons are pressed through
 * MainActivityTest.clickDialog, which idles the main looper like click() does.
 */
package hu.galritix.planktime;

import static hu.galritix.planktime.MainActivityTest.clickDialog;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import hu.galritix.planktime.db.Helper;
import hu.galritix.planktime.model.Exercise;
import hu.galritix.planktime.model.Item;
import hu.galritix.planktime.model.MinSecFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ExerciseModificationActivityTest {
    /**
     * Built on the test application, so it sees the same database as the activity under test.
     */
    private final Helper helper = new Helper(RuntimeEnvironment.getApplication());
    private ActivityController<ExerciseModificationActivity> controller;
    private ExerciseModificationActivity editor;

    /**
     * An id of 0 stands for a new exercise: the "exerciseId" extra is left out entirely rather
     * than sent as 0.
     */
    private void open(long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExerciseModificationActivity.class);
        if (id != 0) intent.putExtra("exerciseId", id);
        controller = Robolectric.buildActivity(ExerciseModificationActivity.class, intent).setup();
        editor = controller.get();
    }

    /**
     * One child view per item page, in the item order of the exercise.
     */
    private ViewGroup items() {
        return editor.findViewById(R.id.itemsLinearLayout);
    }

    private View page(int index) {
        return items().getChildAt(index);
    }

    private static EditText field(View parent, int id) {
        return parent.findViewById(id);
    }

    /**
     * Several min/sec fragments reuse the same editText_min and editText_sec ids, so the lookup is
     * scoped to one fragment's container first.
     */
    private static EditText minSec(View parent, int fragmentId, int fieldId) {
        return parent.findViewById(fragmentId).findViewById(fieldId);
    }

    private static boolean checked(View parent, int id) {
        return ((RadioButton) parent.findViewById(id)).isChecked();
    }

    /**
     * Idling the main looper runs whatever the click posted, such as showing a dialog, before the
     * test reads any state.
     */
    private void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the most recently shown AlertDialog is read; earlier dialogs are not checked.
     */
    private String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void newExerciseOpensWithDefaultsAndOneEmptyPage() {
        // A new exercise starts with an empty name, 1 round, 10 s rest before counted backward and
        // one page with neither duration nor reps.
        open(0);
        assertEquals("", field(editor.getWindow().getDecorView(), R.id.editText_name).getText().toString());
        assertEquals("1", field(editor.getWindow().getDecorView(), R.id.editText_round).getText().toString());
        View screen = editor.findViewById(R.id.tableLayout);
        assertEquals("00", minSec(screen, R.id.minSec_rest_before, R.id.editText_min).getText().toString());
        assertEquals("10", minSec(screen, R.id.minSec_rest_before, R.id.editText_sec).getText().toString());
        assertTrue(checked(screen, R.id.radio_rest_before_dir_backward));
        assertEquals(1, items().getChildCount());
        assertEquals("00", minSec(page(0), R.id.minSec_dur, R.id.editText_sec).getText().toString());
        assertEquals("", field(page(0), R.id.editText_item_reps).getText().toString());
    }

    @Test
    public void storedExerciseOpensWithEveryFieldAndItsPagesInOrder() {
        Exercise ex = new Exercise();
        ex.setName("Mixed");
        ex.setRound(3);
        ex.setDisplayType(Item.DisplayType.MINSEC);
        // 75 s of rest after should appear as 01 and 15 in the min/sec fields, since 75 = 1 × 60 +
        // 15.
        ex.setRestAfter(75);
        ex.setRestAfterDir(Item.Direction.FORWARD);
        Item hold = new Item();
        hold.setName("Hold");
        // 90 s should appear as 01:30 on the first page.
        hold.setDuration(90);
        hold.setRest(20);
        hold.setRound(2);
        hold.setDir(Item.Direction.FORWARD);
        hold.setRestDisplayType(Item.DisplayType.MINSEC);
        hold.setNameTTS(true);
        hold.setDurTTSSec(30);
        hold.setRestTTSSec(10);
        Item lift = new Item();
        lift.setName("Lift");
        lift.setReps(12);
        lift.setRepsTTS(8);
        ex.getItems().add(hold);
        ex.getItems().add(lift);
        // saveExercise returns the new row id, which open() passes on as the "exerciseId" extra.
        open(helper.saveExercise(ex));

        View screen = editor.findViewById(R.id.tableLayout);
        assertEquals("Mixed", field(screen, R.id.editText_name).getText().toString());
        assertEquals("3", field(screen, R.id.editText_round).getText().toString());
        assertTrue(checked(screen, R.id.radio_display_type_minsec));
        assertEquals("01", minSec(screen, R.id.minSec_rest_after, R.id.editText_min).getText().toString());
        assertEquals("15", minSec(screen, R.id.minSec_rest_after, R.id.editText_sec).getText().toString());
        assertTrue(checked(screen, R.id.radio_rest_after_dir_forward));

        assertEquals(2, items().getChildCount());
        View first = page(0);
        assertEquals("Hold", field(first, R.id.editText_item_name).getText().toString());
        assertEquals("01", minSec(first, R.id.minSec_dur, R.id.editText_min).getText().toString());
        assertEquals("30", minSec(first, R.id.minSec_dur, R.id.editText_sec).getText().toString());
        assertEquals("20", minSec(first, R.id.minSec_rest, R.id.editText_sec).getText().toString());
        assertEquals("2", field(first, R.id.editText_item_round).getText().toString());
        assertTrue(checked(first, R.id.radio_dir_forward));
        // Hold's rest direction and duration display type were never set, so these radios show the
        // defaults: backward and min.
        assertTrue(checked(first, R.id.radio_rest_dir_backward));
        assertTrue(checked(first, R.id.radio_display_type_min));
        assertTrue(checked(first, R.id.radio_rest_display_type_minsec));
        assertTrue(((CheckBox) first.findViewById(R.id.checkBox_nameTTS)).isChecked());
        assertEquals("30", minSec(first, R.id.minSec_tts_dur, R.id.editText_sec).getText().toString());
        assertEquals("10", minSec(first, R.id.minSec_tts_rest, R.id.editText_sec).getText().toString());
        View second = page(1);
        assertEquals("Lift", field(second, R.id.editText_item_name).getText().toString());
        assertEquals("12", field(second, R.id.editText_item_reps).getText().toString());
        assertEquals("8", field(second, R.id.editText_tts_item_reps).getText().toString());
    }

    @Test
    public void pagesAreInsertedAboveAndUnderAndDeletedAfterAsking() {
        // Tabata is one of the seeded exercises, and it has a single page named Ultra intense.
        open(helper.getExercises("Tabata").get(0).getId());
        // Inserting under page 0 and then above page 0 surrounds the original page, which moves it
        // to index 1, with blank pages at 0 and 2.
        click(page(0).findViewById(R.id.button_new_under));
        click(page(0).findViewById(R.id.button_new_above));
        assertEquals(3, items().getChildCount());
        assertEquals("", field(page(0), R.id.editText_item_name).getText().toString());
        assertEquals("Ultra intense", field(page(1), R.id.editText_item_name).getText().toString());
        assertEquals("", field(page(2), R.id.editText_item_name).getText().toString());

        // Delete asks first; the negative answer leaves all three pages in place.
        click(page(1).findViewById(R.id.button_delete));
        assertEquals("Are you sure you want to delete this item?", dialogMessage());
        clickDialog(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(3, items().getChildCount());
        click(page(1).findViewById(R.id.button_delete));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, items().getChildCount());
        assertEquals("", field(page(0), R.id.editText_item_name).getText().toString());

        // Once a single page remains, delete refuses with a different message, and confirming that
        // dialog keeps the page.
        click(page(0).findViewById(R.id.button_delete));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        click(page(0).findViewById(R.id.button_delete));
        assertEquals("The last item can't be deleted.", dialogMessage());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, items().getChildCount());
    }

    @Test
    public void recreatedEditorKeepsItsPagesAndTheirEdits() {
        long id = helper.getExercises("Tabata").get(0).getId();
        // The new page and its typed values are never saved, so only the editor's own saved state
        // can carry them across the recreation.
        open(id);
        click(page(0).findViewById(R.id.button_new_under));
        field(page(1), R.id.editText_item_name).setText("Stretch");
        minSec(page(1), R.id.minSec_dur, R.id.editText_sec).setText("40");
        editor = controller.recreate().get();
        // Lets anything the recreated editor posts while restoring run before the pages are
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, items().getChildCount());
        assertEquals("Ultra intense", field(page(0), R.id.editText_item_name).getText().toString());
        assertEquals("Stretch", field(page(1), R.id.editText_item_name).getText().toString());
        assertEquals("40", minSec(page(1), R.id.minSec_dur, R.id.editText_sec).getText().toString());

        // The blank page added above Stretch is absent from the stored exercise: only two items
        // are saved, with Stretch second at 40 s.
        click(page(1).findViewById(R.id.button_new_above));
        assertEquals(3, items().getChildCount());
        click(editor.findViewById(R.id.button_exercise_save));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Exercise saved = helper.getExercise(id);
        assertEquals(2, saved.getItems().size());
        assertEquals("Stretch", saved.getItems().get(1).getName());
        assertEquals(40, saved.getItems().get(1).getDuration());
    }

    @Test
    public void repsAndDurationClearEachOther() {
        open(0);
        View page = page(0);
        minSec(page, R.id.minSec_dur, R.id.editText_sec).setText("30");
        field(page, R.id.editText_item_reps).setText("10");
        assertEquals("00", minSec(page, R.id.minSec_dur, R.id.editText_sec).getText().toString());
        assertFalse(minSec(page, R.id.minSec_tts_dur, R.id.editText_sec).isEnabled());
        assertTrue(field(page, R.id.editText_tts_item_reps).isEnabled());

        field(page, R.id.editText_tts_item_reps).setText("8");
        minSec(page, R.id.minSec_dur, R.id.editText_min).setText("1");
        assertEquals("", field(page, R.id.editText_item_reps).getText().toString());
        assertEquals("", field(page, R.id.editText_tts_item_reps).getText().toString());
        assertFalse(field(page, R.id.editText_tts_item_reps).isEnabled());
        assertTrue(minSec(page, R.id.minSec_tts_dur, R.id.editText_sec).isEnabled());
    }

    @Test
    public void minutesAndSecondsFieldsReadAndShowTwoDigits() {
        // Empty fields read as 0 s. 2 min and 05 s read as 2 × 60 + 5 = 125. setSecs(61) splits
        // into 01 and 01, and non-digits typed into a field are dropped, so "1a-" leaves "1".
        open(0);
        MinSecFragment restBefore = (MinSecFragment) editor.getSupportFragmentManager().findFragmentById(R.id.minSec_rest_before);
        View fields = editor.findViewById(R.id.minSec_rest_before);
        field(fields, R.id.editText_min).setText("");
        field(fields, R.id.editText_sec).setText("");
        assertEquals(0, restBefore.getSecs());
        field(fields, R.id.editText_min).setText("2");
        field(fields, R.id.editText_sec).setText("05");
        assertEquals(125, restBefore.getSecs());
        restBefore.setSecs(61);
        assertEquals("01", field(fields, R.id.editText_min).getText().toString());
        assertEquals("01", field(fields, R.id.editText_sec).getText().toString());
        field(fields, R.id.editText_sec).setText("");
        field(fields, R.id.editText_sec).append("1a-");
        assertEquals("1", field(fields, R.id.editText_sec).getText().toString());
    }

    /**
     * Lets each validation case change one thing on the header or the first page just before
     * saving.
     */
    private interface Change {
        void apply(View screen, View page);
    }

    /** A new exercise with a name and a 30 s item, changed, then saved: the dialog's message. */
    private String saveMessage(Change change) {
        // Every call opens a fresh new editor, so the cases cannot affect each other. The name
        // plus a 30 s duration is a valid base, as the valid-save test shows.
        open(0);
        View screen = editor.findViewById(R.id.tableLayout);
        field(screen, R.id.editText_name).setText("Wall sit");
        minSec(page(0), R.id.minSec_dur, R.id.editText_sec).setText("30");
        change.apply(screen, page(0));
        click(editor.findViewById(R.id.button_exercise_save));
        return dialogMessage();
    }

    @Test
    public void eachValidationRuleShowsItsMessageAndSavesNothing() {
        // A name made only of spaces counts as missing.
        assertEquals("The name is missing.", saveMessage((s, p) -> field(s, R.id.editText_name).setText("  ")));
        // Clearing the only duration leaves no item with a duration, reps or rest.
        assertEquals("Give at least one item a duration, reps or rest.",
                saveMessage((s, p) -> minSec(p, R.id.minSec_dur, R.id.editText_sec).setText("")));
        assertEquals("The rounds must be greater than zero.", saveMessage((s, p) -> field(s, R.id.editText_round).setText("0")));
        // An empty round field on a page is read as 0, which the message reports; items are
        // numbered from 1.
        assertEquals("The rounds of item 1 must be greater than zero, not 0.",
                saveMessage((s, p) -> field(p, R.id.editText_item_round).setText("")));
        String spokenName = "To say an item's name, the time before it must be longer than 7 s or its reps more than 7.";
        // 7 s of rest before the first item is too short for its name to be spoken, because more
        // than 7 s is required.
        assertEquals(spokenName, saveMessage((s, p) -> {
            ((CheckBox) p.findViewById(R.id.checkBox_nameTTS)).setChecked(true);
            minSec(s, R.id.minSec_rest_before, R.id.editText_sec).setText("7");
        }));
        // The page before the named page has exactly 7 reps, which also fails the "more than 7"
        // rule.
        assertEquals(spokenName, saveMessage((s, p) -> {
            click(p.findViewById(R.id.button_new_under));
            View second = page(1);
            field(page(0), R.id.editText_item_reps).setText("7");
            field(second, R.id.editText_item_reps).setText("10");
            ((CheckBox) second.findViewById(R.id.checkBox_nameTTS)).setChecked(true);
        }));
        // The spoken intervals have lower limits: 9 s and 5 s fall below 10 s, and 6 reps falls
        // below 7.
        assertEquals("The spoken duration interval must be at least 10 s.",
                saveMessage((s, p) -> minSec(p, R.id.minSec_tts_dur, R.id.editText_sec).setText("9")));
        assertEquals("The spoken rest interval must be at least 10 s.",
                saveMessage((s, p) -> minSec(p, R.id.minSec_tts_rest, R.id.editText_sec).setText("5")));
        assertEquals("The spoken reps interval must be at least 7 reps.",
                saveMessage((s, p) -> field(p, R.id.editText_tts_item_reps).setText("6")));
        // 100 minutes on one item goes past the 99:59 ceiling for the whole exercise.
        assertEquals("The exercise is too long: 99:59 at most.",
                saveMessage((s, p) -> minSec(p, R.id.minSec_dur, R.id.editText_min).setText("100")));
        // Only the three seeded exercises remain, so none of the rejected saves wrote a row.
        assertEquals(3, helper.getExercises(null).size());
    }

    @Test
    public void validExerciseIsSavedAndOkReturnsItsId() {
        // Speaking the name passes here because the default 10 s rest before is longer than 7 s.
        assertEquals("The exercise has been saved.", saveMessage((s, p) -> {
            ((CheckBox) p.findViewById(R.id.checkBox_nameTTS)).setChecked(true);
            field(p, R.id.editText_item_name).setText("Hold");
        }));
        Exercise saved = helper.getExercises("Wall sit").get(0);
        // The generated name joins the item's 30 s duration with its name.
        assertEquals("30s Hold", saved.getGenName());
        // Back does not close the success dialog; only its positive button does.
        ShadowAlertDialog.getLatestAlertDialog().onBackPressed();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // A new exercise reports -1 as exerciseId and its new row id as savedExerciseId. An edited
        // one reports its own id as exerciseId, which is checked further down.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals(-1, shadowOf(editor).getResultIntent().getLongExtra("exerciseId", 0));
        assertEquals(saved.getId(), shadowOf(editor).getResultIntent().getLongExtra("savedExerciseId", 0));
        assertTrue(editor.isFinishing());

        open(saved.getId());
        field(page(0), R.id.editText_item_name).setText("Hold on");
        click(editor.findViewById(R.id.button_exercise_save));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertEquals(saved.getId(), shadowOf(editor).getResultIntent().getLongExtra("exerciseId", 0));
        assertEquals("Hold on", helper.getExercise(saved.getId()).getItems().get(0).getName());
        // Saving an edit replaces the stored items rather than adding to them, so there is still
        // exactly one.
        assertEquals(1, helper.getExercise(saved.getId()).getItems().size());
    }

    @Test
    public void cancelAndBackFinishCanceledWithoutSaving() {
        long id = helper.getExercises("Tabata").get(0).getId();
        open(id);
        field(editor.findViewById(R.id.tableLayout), R.id.editText_name).setText("Changed");
        click(editor.findViewById(R.id.button_exercise_cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());

        open(id);
        field(editor.findViewById(R.id.tableLayout), R.id.editText_name).setText("Changed");
        editor.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        assertTrue(editor.isFinishing());
        assertNull(shadowOf(editor).getResultIntent());
        assertEquals("Tabata", helper.getExercise(id).getName());
    }

    @Test
    public void volumeKeysAreSwallowed() {
        open(0);
        // A true return means the editor consumed the key, so the system volume is not changed.
        assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
        assertTrue(editor.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
    }
}
