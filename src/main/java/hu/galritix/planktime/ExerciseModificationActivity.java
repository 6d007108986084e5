/*
 * Edits one exercise and returns the outcome to the caller. onCreate loads the exercise from
 * Helper when the "exerciseId" extra is positive, or builds a new one with one blank Item. It then
 * fills the name, round and rest widgets and creates one ExerciseItemFragment per item. Item
 * fragments are known only through exerciseItemFragmentTagList, whose order is the display order
 * used by getItems and by the insert positions. Save rebuilds an Exercise from the widgets in
 * getExercise, checks it in exerciseValidation, then stores it and returns both ids. Cancel and
 * back return RESULT_CANCELED.
 */
package hu.galritix.planktime;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;

import hu.galritix.planktime.db.Helper;
import hu.galritix.planktime.model.Exercise;
import hu.galritix.planktime.model.Item;
import hu.galritix.planktime.model.MinSecFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Item fragments call back through the listener methods with their own tag, which is looked up in
 * exerciseItemFragmentTagList to find the position of that item.
 */
public class ExerciseModificationActivity extends AppCompatActivity implements ExerciseItemFragment.OnExerciseItemFragmentInteractionListener {
    /**
     * These minimums are read only by exerciseValidation: the first two bound the gap before an
     * item whose name is spoken, the last two bound the item's interval TTS settings.
     */
    public final static int MIN_REPS_IF_NAME_TTS = 7;
    public final static int MIN_DUR_SEC_IF_NAME_TTS = 7;
    public final static int MIN_INTERVAL_SEC_IF_INTERVAL_TTS = 10;
    public final static int MIN_REPS_IF_INTERVAL_TTS = 7;
    
    private Helper helper;
    /**
     * Is -1 when the extra is absent; copied into every Exercise that getExercise builds and sent
     * back unchanged as "exerciseId" in the OK result.
     */
    private long exerciseId;
    /**
     * Raw list of boxed key codes; dispatchKeyEvent boxes the int key code, so contains matches by
     * Integer equality.
     */
    private final List blockedKeys = new ArrayList(
            Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
    /**
     * Tags are generated in addAllExerciseItemFragment, shrunk by deletes and carried across
     * recreation through the saved state bundle.
     */
    private List<String> exerciseItemFragmentTagList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exercise_modification);

        this.helper = new Helper(getApplicationContext());

        final ImageButton save = (ImageButton) findViewById(R.id.button_exercise_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The whole form is read back before validation, so the first failing rule is
                // shown in a dialog and nothing is stored until every rule passes.
                Exercise exercise = getExercise();
                String message = exerciseValidation(exercise);
                if (message == null) {
                    exerciseSave(exercise);
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ExerciseModificationActivity.this);
                    builder.setMessage(message)
                            .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });

                    builder.create().show();
                }
            }
        });

        final ImageButton cancel = (ImageButton) findViewById(R.id.button_exercise_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                cancel();
            }
        });

        this.exerciseId = getIntent().getLongExtra("exerciseId", -1);

        Exercise exercise;
        // Zero or negative ids are treated as a new exercise; the blank Item gives the screen one
        // row to edit.
        if (this.exerciseId > 0) {
            exercise = helper.getExercise(this.exerciseId);
        } else {
            exercise = new Exercise();
            exercise.getItems().add(new Item());
        }

        ((EditText) findViewById(R.id.editText_name)).setText(exercise.getName());
        ((EditText) findViewById(R.id.editText_round)).setText(String.valueOf(exercise.getRound()));
        
        // Any display type other than MINSEC checks the "min" radio, which getExercise maps back
        // to SEC.
        if (exercise.getDisplayType() == Item.DisplayType.MINSEC) {
            ((RadioButton)findViewById(R.id.radio_display_type_minsec)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.radio_display_type_min)).setChecked(true);
        }
        
        ((MinSecFragment) getSupportFragmentManager().findFragmentById(R.id.minSec_rest_before)).setSecs(exercise.getRestBefore());
        // The "secmin" radios stand for MINSEC and the "min" radios for SEC, both here and in
        // getExercise.
        if (exercise.getRestBeforeDisplayType() == Item.DisplayType.MINSEC) {
            ((RadioButton)findViewById(R.id.radio_rest_before_display_type_secmin)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.radio_rest_before_display_type_min)).setChecked(true);
        }
        if (exercise.getRestBeforeDir() == Item.Direction.BACKWARD) {
            ((RadioButton)findViewById(R.id.radio_rest_before_dir_backward)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.radio_rest_before_dir_forward)).setChecked(true);
        }

        ((MinSecFragment) getSupportFragmentManager().findFragmentById(R.id.minSec_rest_after)).setSecs(exercise.getRestAfter());
        if (exercise.getRestAfterDisplayType() == Item.DisplayType.MINSEC) {
            ((RadioButton)findViewById(R.id.radio_rest_after_display_type_secmin)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.radio_rest_after_display_type_min)).setChecked(true);
        }
        if (exercise.getRestAfterDir() == Item.Direction.BACKWARD) {
            ((RadioButton)findViewById(R.id.radio_rest_after_dir_backward)).setChecked(true);
        } else {
            ((RadioButton)findViewById(R.id.radio_rest_after_dir_forward)).setChecked(true);
        }


        // A stored exercise without items still gets one blank row, since deletion of the last row
        // is refused.
        if (exercise.getItems().size() == 0) {
            exercise.getItems().add(new Item());
        }

        // The fragment manager restores the item fragments itself; their tags come back here.
        if (savedInstanceState != null) {
            // Returning here skips addAllExerciseItemFragment, which would otherwise add a second
            // set of fragments beside the restored ones.
            exerciseItemFragmentTagList = savedInstanceState.getStringArrayList("exerciseItemFragmentTagList");
            return;
        }

        // Position -1 matches no index, so no fragment is flagged and no scrolling happens.
        addAllExerciseItemFragment(exercise.getItems(), -1);
    }

    private void cancel() {
        setResult(Activity.RESULT_CANCELED, null);
        ExerciseModificationActivity.this.finish();
    }

    private void exerciseSave(Exercise exercise) {
        // The id returned by saveExercise is captured for the result intent built when OK is
        // pressed.
        final long savedExerciseId = helper.saveExercise(exercise);

        String msg = getString(R.string.message_successful_important_exercise_saving);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so OK is the only way on: a dismissed dialog would leave a new exercise
        // open for a second insert and let back report a cancel.
        builder.setCancelable(false).setMessage(msg)
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {

                        Intent returnIntent = new Intent();
                        // For a new exercise this is -1, so the caller can tell a new save from an
                        // edit by comparing it with "savedExerciseId".
                        returnIntent.putExtra("exerciseId", ExerciseModificationActivity.this.exerciseId);
                        returnIntent.putExtra("savedExerciseId", savedExerciseId);
                        setResult(Activity.RESULT_OK, returnIntent);
                        ExerciseModificationActivity.this.finish();

                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    /**
     * Collects every fragment's item, blank ones included, so blank rows survive the rebuild.
     * Example: tags [a,b,c], insert under b gives position 2 and items [A,B,new,C].
     */
    private void addExerciseItemFragment(Item item, int position) {
        List<Item> items = getItems(true);

        items.add(position, item);

        LinearLayout itemsLinearLayout = (LinearLayout) findViewById(R.id.itemsLinearLayout);
        // Clears the container views before all fragments are removed and re-added.
        itemsLinearLayout.removeAllViews();

        addAllExerciseItemFragment(items, position);
    }

    /**
     * Removal of the old fragments and addition of the new ones go into one transaction, so they
     * take effect together on a single commit. Each fragment gets a fresh tag from
     * View.generateViewId, and only the one at index position is created with the flag set.
     */
    private void addAllExerciseItemFragment(List<Item> items, int position) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        String id;
        // All tags are regenerated and the fragments that they named are removed.
        for (String tag : exerciseItemFragmentTagList) {
            transaction.remove(manager.findFragmentByTag(tag));
        }
        exerciseItemFragmentTagList.clear();

        for (int i = 0;i < items.size(); i ++) {
            id = String.valueOf(View.generateViewId());

            exerciseItemFragmentTagList.add(id);

            transaction.add(R.id.itemsLinearLayout, ExerciseItemFragment.newInstance(items.get(i), position == i), id);
        }

        // commit is asynchronous, so the height read below still comes from the last layout pass,
        // not from the new fragments.
        transaction.commit();

        // Scroll if needed
        int scrollTo = findViewById(R.id.itemsLinearLayout).getHeight() / items.size() * position;
        if (position > 0 && scrollTo > 0) {
            final ScrollView scrollViewModMain = (ScrollView) findViewById(R.id.scrollView_mod_main);
            // The scroll target adds the height of the tableLayout view to the estimated offset of
            // the new row.
            final int scrollViewTotHeight = findViewById(R.id.tableLayout).getHeight() + scrollTo;

            // Posting delays the scroll until the view has handled pending layout work.
            scrollViewModMain.post(new Runnable() {
                public void run() {
                    scrollViewModMain.scrollTo(0, scrollViewTotHeight);
                }
            });
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The list is copied into an ArrayList because the field is declared as List and
        // putStringArrayList takes an ArrayList.
        outState.putStringArrayList("exerciseItemFragmentTagList", new ArrayList<>(exerciseItemFragmentTagList));
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The volume keys are swallowed here too, as on the main screen.
        if (blockedKeys.contains(event.getKeyCode()))
            return true;
        else
            return super.dispatchKeyEvent(event);
    }

    @Override
    public void exerciseItemFragmentDelete(final String tag) {
        // At least one row must remain, so the delete is refused when one tag or none is left.
        if (exerciseItemFragmentTagList.size() <= 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.message_cant_be_deleting_the_last_item)
                    .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });

            builder.create().show();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.question_are_you_sure_deleting_item))
                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Only this fragment is removed, without a rebuild; dropping its tag keeps
                        // getItems from looking up a removed fragment.
                        ExerciseItemFragment fragment = (ExerciseItemFragment) getSupportFragmentManager().findFragmentByTag(tag);
                        getSupportFragmentManager().beginTransaction().remove(fragment).commit();
                        exerciseItemFragmentTagList.remove(tag);

                        dialog.dismiss();
                    }
                });

        builder.create().show();
    }

    @Override
    public void exerciseItemFragmentInsertAbove(String tag) {
        // The new item takes the index of the tag, pushing that row down; an unknown tag gives -1,
        // which Math.max turns into the top.
        addExerciseItemFragment(new Item(), Math.max(0, exerciseItemFragmentTagList.indexOf(tag)));
    }

    @Override
    public void exerciseItemFragmentInsertUnder(String tag) {
        // An unknown tag gives -1 + 1 = 0, so the new item goes to the top.
        addExerciseItemFragment(new Item(), exerciseItemFragmentTagList.indexOf(tag) + 1);
    }

    /**
     * Builds a fresh Exercise from the widgets; when no radio in a group is checked, the matching
     * switch leaves that field at the Exercise default.
     */
    private Exercise getExercise() {
        Exercise exercise = new Exercise();
        exercise.setId(this.exerciseId);
        exercise.setName(((EditText) findViewById(R.id.editText_name)).getText().toString());
        // An empty round field becomes 0, which exerciseValidation rejects.
        exercise.setRound(editText2Int(R.id.editText_round));

        switch (((RadioGroup) findViewById(R.id.radioGroup_display_type)).getCheckedRadioButtonId()){
            case R.id.radio_display_type_min:
                exercise.setDisplayType(Item.DisplayType.SEC);
                break;
            case R.id.radio_display_type_minsec:
                exercise.setDisplayType(Item.DisplayType.MINSEC);
                break;
        }

        exercise.setRestBefore(((MinSecFragment) getSupportFragmentManager().findFragmentById(R.id.minSec_rest_before)).getSecs());
        switch (((RadioGroup) findViewById(R.id.radioGroup_rest_before_dir)).getCheckedRadioButtonId()){
            case R.id.radio_rest_before_dir_backward:
                exercise.setRestBeforeDir(Item.Direction.BACKWARD);
                break;
            case R.id.radio_rest_before_dir_forward:
                exercise.setRestBeforeDir(Item.Direction.FORWARD);
                break;
        }
        switch (((RadioGroup) findViewById(R.id.radioGroup_rest_before_display_type)).getCheckedRadioButtonId()){
            case R.id.radio_rest_before_display_type_min:
                exercise.setRestBeforeDisplayType(Item.DisplayType.SEC);
                break;
            case R.id.radio_rest_before_display_type_secmin:
                exercise.setRestBeforeDisplayType(Item.DisplayType.MINSEC);
                break;
        }

        exercise.setRestAfter(((MinSecFragment) getSupportFragmentManager().findFragmentById(R.id.minSec_rest_after)).getSecs());
        switch (((RadioGroup) findViewById(R.id.radioGroup_rest_after_dir)).getCheckedRadioButtonId()){
            case R.id.radio_rest_after_dir_backward:
                exercise.setRestAfterDir(Item.Direction.BACKWARD);
                break;
            case R.id.radio_rest_after_dir_forward:
                exercise.setRestAfterDir(Item.Direction.FORWARD);
                break;
        }
        switch (((RadioGroup) findViewById(R.id.radioGroup_rest_after_display_type)).getCheckedRadioButtonId()){
            case R.id.radio_rest_after_display_type_min:
                exercise.setRestAfterDisplayType(Item.DisplayType.SEC);
                break;
            case R.id.radio_rest_after_display_type_secmin:
                exercise.setRestAfterDisplayType(Item.DisplayType.MINSEC);
                break;
        }

        // Blank items are dropped here, so a form with only blank rows fails the missing item
        // check.
        exercise.setItems(getItems(false));

        return exercise;
    }

    /**
     * An item counts as non-empty when any of duration, reps or rest is positive; passing true
     * returns every fragment's item in tag order.
     */
    private List<Item> getItems(boolean returnChildFragmentSizeNumberOfItem) {
        Item i;
        List<Item> items = new ArrayList<>();

        for (String tag : exerciseItemFragmentTagList) {
            i = ((ExerciseItemFragment) getSupportFragmentManager().findFragmentByTag(tag)).getItem();

            // Empty items are skipped unless every fragment's item is requested
            if (returnChildFragmentSizeNumberOfItem ||
                    i.getDuration() > 0 || i.getReps() > 0 || i.getRest() > 0) {
                items.add(i);
            }
        }

        return items;
    }

    /**
     * Returns the first error message, or null when the exercise may be saved. Checks run in
     * order: name, item count, round, then per item, then total time. The item index in messages
     * is 1-based and counts only the non-empty items.
     */
    private String exerciseValidation(Exercise exercise) {
        if (exercise.getName() == null || exercise.getName().length() == 0) {
            return getResources().getString(R.string.error_missing_name);
        }

        if (exercise.getItems().size() == 0) {
            return getResources().getString(R.string.error_missing_item);
        }

        if (exercise.getRound() <= 0) {
            return getResources().getString(R.string.error_round_must_be_greater_than_zero);
        }

        int round;
        int index = 0;
        for (Item item : exercise.getItems()) {
            round = item.getRound();
            if (round <= 0) {
                return String.format(getResources().getString(R.string.error_item_round_must_be_greater_than_zero), index + 1, round);
            }

            // The gap before a spoken name comes from the previous item's getLastSecs, or from
            // restBefore for the first item; reps are used only when those seconds are zero or
            // negative.
            if (item.isNameTTS()) {
                int rest = 0;
                int reps = 0;

                if (index > 0) {
                    rest = exercise.getItems().get(index - 1).getLastSecs();
                    reps = (rest <= 0 ? exercise.getItems().get(index - 1).getReps() : 0);
                } else {
                    rest = exercise.getRestBefore();
                }

                // && binds tighter than ||. Example: previous lastSecs 5 fails; lastSecs 8 passes;
                // lastSecs 0 with previous reps 10 passes; lastSecs 0 with reps 0 fails.
                if (rest >= 0 && rest <= MIN_DUR_SEC_IF_NAME_TTS && reps == 0 ||
                        reps >= 0 && reps <= MIN_REPS_IF_NAME_TTS && rest == 0) {
                    return String.format(getResources().
                            getString(R.string.error_dur_rest_reps_must_be_longer_than_min_if_name_tts_checked),
                            MIN_DUR_SEC_IF_NAME_TTS, MIN_REPS_IF_NAME_TTS);
                }
            }

            // Zero turns the interval off; 1 to 9 seconds are rejected.
            if (item.getDurTTSSec() > 0 && item.getDurTTSSec() < MIN_INTERVAL_SEC_IF_INTERVAL_TTS) {
                return String.format(getResources().getString(R.string.error_dur_tts_must_be_longer_than_min_dur_tts),
                        MIN_INTERVAL_SEC_IF_INTERVAL_TTS);
            }

            if (item.getRestTTSSec() > 0 && item.getRestTTSSec() < MIN_INTERVAL_SEC_IF_INTERVAL_TTS) {
                return String.format(getResources().getString(R.string.error_rest_tts_must_be_longer_than_min_rest_tts),
                        MIN_INTERVAL_SEC_IF_INTERVAL_TTS);
            }

            // Zero turns reps announcements off; 1 to 6 are rejected.
            if (item.getRepsTTS() > 0 && item.getRepsTTS() < MIN_REPS_IF_INTERVAL_TTS) {
                return String.format(getResources().getString(R.string.error_reps_tts_must_be_longer_than_min_rest_tts),
                        MIN_REPS_IF_INTERVAL_TTS);
            }

            index += 1;
        }

        // Checked only after every item has passed, so item errors are reported first.
        if (exercise.getSumTime() > 5999) {
            return getResources().getString(R.string.error_too_long_exercise);
        }

        return null;
    }

    /**
     * An empty field yields 0 rather than an exception, leaving the range check to validation.
     */
    private int editText2Int(int id) {
        EditText et = (EditText) findViewById(id);

        String data = et.getText().toString();

        if (data.length() == 0) {
            return 0;
        }

        return Integer.valueOf(data);
    }

}
