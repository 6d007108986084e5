/*
 * Shows the main screen: a scrolling list of exercises loaded from Helper, one row each, built in
 * code, with play, name, generic-name, edit and delete controls. Play, name and generic name all
 * start TimeActivity with the exercise id, at most once per second. Edit and the create button
 * open ExerciseModificationActivity for a result, and the list is rebuilt when it returns
 * RESULT_OK. Delete asks for confirmation, then deletes and rebuilds. Hardware volume keys are
 * swallowed, and on-screen buttons change the music stream volume instead.
 */
package hu.galritix.planktime;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import hu.galritix.planktime.db.Helper;
import hu.galritix.planktime.model.Beep;
import hu.galritix.planktime.model.Exercise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code sent with startActivityForResult; onActivityResult checks it before rebuilding
     * the list.
     */
    static final int EXERCISE_MODIFICATION_REQUEST = 1;
    private Helper helper;
    /**
     * Launch time in milliseconds of the last TimeActivity start, with 0 meaning none yet. Being
     * static, it is shared by every instance of this activity in the process, so the one-second
     * guard also holds across instances.
     */
    private static long lastTimeActivityStarting;
    private Utils utils;

    /**
     * Raw list of boxed key codes; dispatchKeyEvent looks up the boxed getKeyCode value, so
     * Integer equality is what matches.
     */
    private final List blockedKeys = new ArrayList(Arrays.asList(KeyEvent.KEYCODE_VOLUME_DOWN, KeyEvent.KEYCODE_VOLUME_UP));


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Lets this window dismiss a non-secure lock screen when it is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        helper = new Helper(getApplicationContext());
        // The list is built here with a null pattern, the same call used after edits and deletes.
        fillExercises(null);


        ImageButton vol_downBtn = (ImageButton)findViewById(R.id.button_vol_down);
        // Both volume buttons adjust STREAM_MUSIC with FLAG_PLAY_SOUND, standing in for the
        // hardware volume keys that dispatchKeyEvent swallows.
        vol_downBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
            }
        });
        ImageButton vol_upBtn = (ImageButton)findViewById(R.id.button_vol_up);
        vol_upBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
            }
        });

        ImageButton createButton = (ImageButton)findViewById(R.id.button_new_exercise);
        // The new Exercise's id goes to the modification screen the same way the edit button sends
        // a stored exercise's id.
        createButton.setOnClickListener(onExerciseModificationClickListener(new Exercise()));

        utils = new Utils();

        String dimTest = getResources().getString(R.string.dimTest);

        // Diagnostic logging only: screen size in dp is pixels divided by density, for example
        // 1080x1920 at density 3.0 gives 360x640 dp.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float density  = getResources().getDisplayMetrics().density;
        float dpHeight = displayMetrics.heightPixels / density;
        float dpWidth  = displayMetrics.widthPixels / density;
        int dpValue  = 0;
        Log.d("Display messure", "dp: " + dpValue + ", density: " + density +", dpHeight: " + dpHeight + ", dpWidth: " + dpWidth + ", dpTest: " + dimTest);

    }

    /**
     * Removes every existing row before adding new ones, so repeated calls never stack duplicate
     * rows. The dimension values are read once, before the loop.
     */
    private void fillExercises(String patternString){


        LinearLayout exercisesContainer = (LinearLayout) findViewById(R.id.main_scroll_view_layout);
        exercisesContainer.removeAllViews();
        exercisesContainer.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.normal_top_padding), 0, getResources().getDimensionPixelOffset(R.dimen.normal_bottom_padding));
        List<Exercise> exercises = helper.getExercises(patternString);


        int mainListSubLL_paddingLeft = getResources().getDimensionPixelOffset(R.dimen.mainListSubLL_paddingLeft);
        int mainListSubLL_paddingTop = getResources().getDimensionPixelOffset(R.dimen.mainListSubLL_paddingTop);
        int mainListSubLL_paddingBottom = getResources().getDimensionPixelOffset(R.dimen.mainListSubLL_paddingBottom);
        int mainListNameTextView_width = getResources().getDimensionPixelOffset(R.dimen.mainListNameTextView_width);
        int mainListGenNameTextView_width = getResources().getDimensionPixelOffset(R.dimen.mainListGenNameTextView_width);
        int mainListTextView_paddingLeft = getResources().getDimensionPixelOffset(R.dimen.mainListTextView_paddingLeft);
        int mainListTextView_paddingRight = getResources().getDimensionPixelOffset(R.dimen.mainListTextView_paddingRight);
        // The text size is read as pixels and applied with COMPLEX_UNIT_PX below, so the dimension
        // resource alone sets its scaling.
        int mainListTextView_textSize = getResources().getDimensionPixelOffset(R.dimen.mainListTextView_textSize);

        for (Exercise exercise : exercises) {

            LinearLayout exerciseLayout = new LinearLayout(this);
            exerciseLayout.setOrientation(LinearLayout.HORIZONTAL);
            exerciseLayout.setPadding(mainListSubLL_paddingLeft,mainListSubLL_paddingTop, 0,mainListSubLL_paddingBottom);
            exerciseLayout.setBackgroundColor(Color.parseColor("#6600ff"));
            exerciseLayout.setGravity(Gravity.CENTER_VERTICAL);


            ImageButton playButton = new ImageButton(this);
            playButton.setImageResource(R.drawable.ic_play_circle_outline_white_24dp);
            playButton.setBackgroundColor( Color.TRANSPARENT );
            // The play button and both text views each get their own listener, but all of them
            // share the static launch guard.
            playButton.setOnClickListener(onExerciseClickListener(exercise));
            playButton.setBackgroundResource(R.drawable.btn_border_dark_blue);
            exerciseLayout.addView(playButton);

            TextView exNameTV = new TextView(this);
            exNameTV.setWidth(mainListNameTextView_width);
            exNameTV.setTextColor(Color.parseColor("#ffff00"));
            exNameTV.setPadding(mainListTextView_paddingLeft, 0, mainListTextView_paddingRight,0);
            exNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainListTextView_textSize);
            // Usable width is the view width minus both paddings minus one pixel; for a 300 px
            // view with 10 px paddings, text is cut to fit 279 px.
            exNameTV.setText(getOptLengthString(exercise.getName(), exNameTV.getPaint(), (mainListNameTextView_width-mainListTextView_paddingLeft -mainListTextView_paddingRight-1), "..."));
            exNameTV.setOnClickListener(onExerciseClickListener(exercise));
            exerciseLayout.addView(exNameTV);

            TextView exGenNameTV = new TextView(this);
            exGenNameTV.setWidth(mainListGenNameTextView_width);
            exGenNameTV.setTextColor(Color.parseColor("#ffff00"));
            exGenNameTV.setPadding(mainListTextView_paddingLeft, 0, mainListTextView_paddingRight,0);
            exGenNameTV.setTextSize(TypedValue.COMPLEX_UNIT_PX, mainListTextView_textSize);
            exGenNameTV.setText(getOptLengthString(exercise.getGenName(), exGenNameTV.getPaint(), (mainListGenNameTextView_width-mainListTextView_paddingLeft -mainListTextView_paddingRight-1), "..."));
            exGenNameTV.setOnClickListener(onExerciseClickListener(exercise));
            exerciseLayout.addView(exGenNameTV);

            ImageButton editButton = new ImageButton(this);
            editButton.setImageResource(R.drawable.ic_edit_white_24dp);
            editButton.setOnClickListener(onExerciseModificationClickListener(exercise));
            editButton.setBackgroundResource(R.drawable.btn_border_dark_blue);
            // Set margin for this last button
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only the edit button gets a right margin, which separates it from the delete button.
            params.rightMargin = getResources().getDimensionPixelOffset(R.dimen.normal_right_margin);
            exerciseLayout.addView(editButton, params);

            ImageButton deleteButton = new ImageButton(this);
            deleteButton.setImageResource(R.drawable.ic_delete_white_24dp);
            deleteButton.setOnClickListener(onExerciseDeleteClickListener(exercise));
            deleteButton.setBackgroundResource(R.drawable.btn_border_dark_blue);
            exerciseLayout.addView(deleteButton);

            exercisesContainer.addView(exerciseLayout);
        }

    }

    // Shortens the text so that it fits into the given width, ending it with endWith
    private String getOptLengthString(String orig, Paint textPaint, int maxAvaiableWidthInPixel, String endWith){

        float origWidthInPixel = textPaint.measureText(orig);
        float widthOfEndWith = textPaint.measureText(endWith);

        // Text that already fits is returned unchanged.
        if (origWidthInPixel <= maxAvaiableWidthInPixel){
            return orig;
        }
        else if (maxAvaiableWidthInPixel<= widthOfEndWith){
            return endWith;
        }

        else {
            float summedWidth = 0;
            int i = 0;
            // Grows the prefix one character at a time, measuring prefix plus ending, until it
            // reaches the limit or the end of the text.
            while (i < orig.length() && summedWidth < maxAvaiableWidthInPixel) {
                i++;
                summedWidth = textPaint.measureText(orig.substring(0, i) + endWith);
            }
            // The last step is undone because it is the one that reached or passed the limit. For
            // example, if "abc..." measures 95 and "abcd..." measures 105 against a 100 px limit,
            // the loop stops at 4 and this returns "abc...".
            i--;

            return orig.substring(0, i) + endWith;
        }
    }



    @Override
    protected void onResume() {

        super.onResume();
    }

    private View.OnClickListener onExerciseClickListener(final Exercise exercise){

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                long currentTimeMillis = new Date().getTime();
                // Launches only on the first click or more than 1000 ms after the last launch.
                // With a last launch at 5000, a click at 5800 is ignored and one at 6001 starts
                // the activity.
                if (lastTimeActivityStarting==0 || (lastTimeActivityStarting + 1000) < currentTimeMillis ) {
                    // The timestamp is stored before starting the activity, so a quick second tap
                    // is rejected.
                    lastTimeActivityStarting = currentTimeMillis;
                    //Update exercise parameter using:
                    helper.updateExerciseUsing(exercise);
                    AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                    Beep beep = new Beep();
                    beep.beep(ToneGenerator.TONE_PROP_PROMPT, audioManager);

                    Intent toTimeActivity = new Intent(MainActivity.this, TimeActivity.class);
                    // Only the id is passed, under the key "exerciseId".
                    toTimeActivity.putExtra("exerciseId", exercise.getId());
                    startActivity(toTimeActivity);
                }
            }
        };
    }


    private View.OnClickListener onExerciseModificationClickListener(final Exercise exercise){

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exerciseMod();
            }

            private void exerciseMod() {
                Intent toModActivity = new Intent(MainActivity.this, ExerciseModificationActivity.class);
                toModActivity.putExtra("exerciseId", exercise.getId());
                // Started for a result so that onActivityResult can refresh the list after a save.
                startActivityForResult(toModActivity, EXERCISE_MODIFICATION_REQUEST);
            }
        };
    }

    private View.OnClickListener onExerciseDeleteClickListener(final Exercise exercise){

        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                        AlertDialog.Builder builder = new AlertDialog.Builder( MainActivity.this );
                        builder.setMessage(getString(R.string.question_are_you_sure_deleting_exercise))
                                .setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The row's exercise is deleted and the list is rebuilt at
                                        // once; Cancel only closes the dialog.
                                        helper.deleteExercise(exercise);
                                        fillExercises(null);
                                        dialog.dismiss();
                                    }
                                });

                        // Create the AlertDialog object and show it
                        builder.create().show();
                }

        };
    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // Volume down and up events are consumed here and never reach the system; every other key
        // goes through normal dispatch.
        if(blockedKeys.contains(event.getKeyCode()))
            return true;
        else

            return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {

        switch (requestCode){
            // Only RESULT_OK from the modification screen rebuilds the list, so a cancelled edit
            // leaves it as it is.
            case EXERCISE_MODIFICATION_REQUEST: if (resultCode == AppCompatActivity.RESULT_OK)
                fillExercises(null);
        }

    }
}
