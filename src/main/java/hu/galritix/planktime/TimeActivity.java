/*
 * Runs a workout timer screen. onCreate reads one exercise from the database and flattens its
 * rounds, items, item rounds and rests into an ordered list of ItemSec entries, summing the pause,
 * time and rep totals as it goes. A java.util.Timer ticks once a second after a two-second delay
 * and posts counterRunnable to the main thread. That runnable counts the current entry down,
 * beeps, speaks announcements, and opens the next entry through initItemSec when the counter
 * reaches zero. Buttons pause, restart, skip and adjust reps by changing the shared counter, index
 * and status fields that the next tick reads, and once the list runs out an idle timer closes the
 * screen after a minute.
 */
package hu.galritix.planktime;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Bundle;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.support.v7.app.AppCompatActivity;
import android.view.Display;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import hu.galritix.planktime.db.Helper;
import hu.galritix.planktime.model.Beep;
import hu.galritix.planktime.model.Exercise;
import hu.galritix.planktime.model.Item;
import hu.galritix.planktime.model.ItemSec;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TimeActivity extends AppCompatActivity {

    /**
     * Ticks every second. A new one is made on each start, resume and restart, and it is cancelled
     * on pause, finish and destroy.
     */
    private Timer counterTimer;
    /**
     * Made only after the last entry ends; a new counter timer or back() cancels it.
     */
    private Timer idleTimer;
    /**
     * Built once in onCreate and never shrunk, so skip and restart only move itemSecListIndex over
     * it.
     */
    private List<ItemSec> itemSecList = new ArrayList<>();
    private int itemSecListIndex = 0;
    private ItemSec curItemSec;
    /**
     * Seconds left in a PAUSE, TIME or PREPARING entry, or reps left in a REPS entry. It starts at
     * the entry's secs, and a tick at 0 or below leaves the entry.
     */
    private int counter;
    /**
     * Format for the totals and for the elapsed and remaining time texts, kept apart from each
     * entry's own format.
     */
    private Item.DisplayType exerciseDisplayType;
    /**
     * Display type of the counter on screen; an MM:SS entry turns to seconds at 59.
     */
    private Item.DisplayType counterDisplayType;
    private TextView textViewCounter;
    private TextView textViewRound;
    private TextView textViewElapsedTime;
    private TextView textViewRemainderTime;
    private ImageButton buttonRepsInc;
    private ImageButton buttonRepsDec;
    private TextView textViewElapsedReps;
    private TextView textViewRemainderReps;
    private ImageButton buttonStartStop;
    /**
     * Summed by itemSecAdd while the list is built; PREPARING entries add to none of them.
     */
    private int sumPause;
    private int sumTime;
    private int sumReps;
    /**
     * False until the first tick of a run; the restart button clears it again.
     */
    private Boolean started=false;
    /**
     * Takes only STARTED, PAUSED or FINISHED. The skip values live in skipStatus.
     */
    private TaskStatus taskStatus = TaskStatus.STARTED;
    /**
     * SKIPPREV or SKIPNEXT while a skip waits for the next tick, else null.
     */
    private TaskStatus skipStatus;
    private TextToSpeech tts;
    /**
     * A REPS counter does not move with time, so it can rest on 7 for many ticks; this flag keeps
     * the next-item announcement to once while it does.
     */
    boolean isRepsNameTtsSpoke=false;
    private int displayWidth;
    /**
     * Seconds ticked in PAUSE, TIME and REPS entries, shown as elapsed time.
     */
    private int elapsedTime;
    /**
     * Seconds ticked in PAUSE and TIME entries, the part taken off the time and pause totals for
     * the remaining text.
     */
    private int elapsedTimeOfExercise;
    private int elapsedReps;
    /**
     * Exercise round number shown on screen, recounted by initItemSec from NEW_ROUND marks.
     */
    private int round;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_time);

        final Helper dbHelper = new Helper(getApplicationContext());
        long exerciseId = getIntent().getLongExtra("exerciseId", -1L);
        Exercise exercise = dbHelper.getExercise(exerciseId);
        exerciseDisplayType=exercise.getDisplayType();
        // Preparation goes first. Its announcement is the first item's name when that item speaks
        // names.
        if (exercise.getRestBefore()>0)
            itemSecAdd(exercise.getRestBefore(), exercise.getRestBeforeDir(), ItemSec.ItemSecType.PREPARING, exercise.getRestBeforeDisplayType(), "", getString(R.string.caption_item_preparation), getNextItemTTS(exercise, -1,-1,-1), 0);

        String caption_item_rest = getString(R.string.caption_item_rest);
        String round="";
        // Example: 2 exercise rounds of items A and B, each with one item round and a rest, give
        // A, rest, B, rest, A, rest, B. The very last repetition of the last item gets no rest.
        for (int i=0;i<exercise.getRound();i++) {
            // round_i numbers the entries added in one exercise round and restarts at 0 each
            // round. isFirst marks that round's first entry.
            int round_i=0;
            boolean isFirst=true;
            for (int j=0;j<exercise.getItems().size(); j++ ) {
                Item item = exercise.getItems().get(j);
                for (int k=0;k<item.getRound();k++) {
                    String nextItemTTS = getNextItemTTS(exercise, i, j, k);
                    boolean isRest=true;
                    // A rest follows unless this is the last item round of the last item in the
                    // last exercise round, or the item has no positive rest.
                    if (i==exercise.getRound()-1 && k==item.getRound()-1 && item.equals(exercise.getItems().get(exercise.getItems().size()-1)) )
                        isRest=false;
                    else if (item.getRest()<=0)
                        isRest=false;

                    // An item with neither duration nor reps adds no work entry, only its rest
                    // when isRest holds.
                    if ( item.getDuration()>0 || item.getReps()>0 ) {
                        round_i++;
                        // The label goes with this work entry and its rest, so a rest shows the
                        // same "/N" as the work before it.
                        round = "/" + round_i;
                        String name = "";
                        // The name stored here is what the entry announces at counter 7. With a
                        // rest next, that is the rest caption; otherwise it is the following
                        // item's name.
                        if (! isRest) {
                            if (item.isNameTTS() && i == exercise.getRound() - 1 && j == exercise.getItems().size() - 1&& k == item.getRound() - 1)
                                name = getString(R.string.caption_item_the_end); else
                                name = nextItemTTS;
                        } else {
                            if (item.isNameTTS())
                                name = caption_item_rest;
                        }
                        ItemSec itemSec;
                        // round_i was already raised above, so an item of any other type still
                        // takes a number. The continue then skips its rest as well.
                        if (item.getType() == Item.Type.TIME)
                            itemSec = itemSecAdd(item.getDuration(), item.getDir(), ItemSec.ItemSecType.TIME, item.getDisplayType(), round, item.getName(), name, item.getDurTTSSec());
                         else
                         if (item.getType() == Item.Type.REPS)
                             itemSec = itemSecAdd(item.getReps(), item.getDir(), ItemSec.ItemSecType.REPS, Item.DisplayType.SEC, round, item.getName(), name, item.getRepsTTS());
                         else
                             continue;
                        // The first entry of each exercise round, work or rest, carries NEW_ROUND,
                        // which initItemSec counts to find the round number.
                        if (isFirst) {
                            isFirst=false;
                            itemSec.setType2(ItemSec.ItemSecType2.NEW_ROUND);
                        }
                }
                if (isRest) {
                    String name="";
                    // A pure rest item (zero duration) with a name shows that name; any other rest
                    // shows the rest caption.
                    if (item.getName()!=null && item.getName().length()>0 && item.getDuration()==0)
                        name=item.getName(); else
                        name=caption_item_rest;
                    String nextItemTTSTmp=nextItemTTS;
                    if (item.isNameTTS() )
                        if (i==exercise.getRound()-1 && j==exercise.getItems().size()-1 && k==item.getRound()-1)
                            nextItemTTSTmp=getString(R.string.caption_item_the_end);
                    ItemSec itemSec=itemSecAdd(item.getRest(), item.getRestDir(), ItemSec.ItemSecType.PAUSE, item.getRestDisplayType(), round, name, nextItemTTSTmp, item.getRestTTSSec());
                    if (isFirst) {
                        isFirst=false;
                        itemSec.setType2(ItemSec.ItemSecType2.NEW_ROUND);
                    }
                }
            }
            }
        }
        // Rest after gets an entry only when positive, the counterpart of preparation.
        if (exercise.getRestAfter()>0)
            itemSecAdd(exercise.getRestAfter(), exercise.getRestAfterDir(), ItemSec.ItemSecType.PAUSE, exercise.getRestAfterDisplayType(), round, caption_item_rest, "", 0);

        TextView textViewName = (TextView) findViewById(R.id.textview_name);
        textViewName.setText(exercise.getName());
        textViewCounter = (TextView) findViewById(R.id.textview_counter);
        textViewCounter.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // To disable hardware acceleration
        textViewRound = (TextView) findViewById(R.id.textview_round);
        TextView textViewSum = (TextView) findViewById(R.id.textview_sum);
        // The list is complete here, so the totals are final. The overall total is pause plus
        // time; reps are shown apart.
        textViewSum.setText(timeToText(sumPause + sumTime,exerciseDisplayType));
        textViewSum = (TextView) findViewById(R.id.textview_sum_time);
        textViewSum.setText(timeToText(sumTime,exerciseDisplayType));
        textViewSum = (TextView) findViewById(R.id.textview_sum_reps);
        textViewSum.setText(String.valueOf(sumReps));
        textViewSum = (TextView) findViewById(R.id.textview_sum_pause);
        textViewSum.setText(timeToText(sumPause,exerciseDisplayType));

        textViewElapsedTime = (TextView) findViewById(R.id.textview_elapsed_time);
        textViewRemainderTime = (TextView) findViewById(R.id.textview_remainder_time);
        textViewElapsedReps = (TextView) findViewById(R.id.textview_elapsed_reps);
        textViewRemainderReps = (TextView) findViewById(R.id.textview_remainder_reps);
        textViewElapsedReps.setText("0");
        textViewRemainderReps.setText(String.valueOf(sumReps));
        // The first tick comes after two seconds with started false, so it opens the first entry.
        createCounterTimer();

        ImageButton button = (ImageButton) findViewById(R.id.button_back);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                back();
            }//onclick
        });
        buttonStartStop = (ImageButton) findViewById(R.id.button_start_stop);
        buttonStartStop.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Any status other than STARTED, FINISHED among them, is treated as resume. A skip
                // pressed while paused stays pending and takes effect on the first tick after
                // resuming.
                if (taskStatus.equals(TaskStatus.STARTED)) {
                    counterTimer.cancel();
                    setTaskStatus(TaskStatus.PAUSED);
                } else {
                    // After a finish the index is already past the last entry, so the first tick
                    // of the new timer takes the end branch again: final beep, finish and a new
                    // idle timer.
                    setTaskStatus(TaskStatus.STARTED);
                    createCounterTimer();
                }
            }//onclick
        });

        button = (ImageButton) findViewById(R.id.button_restart);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The running timer is stopped before a new one is made, so two timers never tick
                // at once.
                counterTimer.cancel();
                // Clearing started makes the next tick reset the index, rounds, elapsed times and
                // reps and reopen the first entry.
                started=false;
                skipStatus=null;
                setTaskStatus(TaskStatus.STARTED);
                createCounterTimer();
            }//onclick
        });

        button = (ImageButton) findViewById(R.id.button_vol_down);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Volume changes act on the music stream. FLAG_PLAY_SOUND plays the system
                // feedback sound.
                AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (mgr != null) {
                    mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_PLAY_SOUND);
                }

            }//onclick
        });

        button = (ImageButton) findViewById(R.id.button_vol_up);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AudioManager mgr = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (mgr != null) {
                    mgr.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_PLAY_SOUND);
                }
            }//onclick
        });

        button = (ImageButton) findViewById(R.id.button_skip_prev);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only records the request; the next tick moves the index.
                skipStatus=TaskStatus.SKIPPREV;
            }
        });
        button = (ImageButton) findViewById(R.id.button_skip_next);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                skipStatus=TaskStatus.SKIPNEXT;
            }
        });

        buttonRepsInc = (ImageButton) findViewById(R.id.button_reps_inc);
        buttonRepsInc.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Marking a rep done lowers the remaining count, never below 0. At 0 the next tick
                // opens the next entry.
                if (counter>0)
                {
                    counter-=1;
                    setElapsedReps(+1);
                }
            }
        });

        buttonRepsDec = (ImageButton) findViewById(R.id.button_reps_dec);
        buttonRepsDec.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Undoing a rep raises the remaining count, at most back to the entry's full rep
                // count.
                if (counter<curItemSec.getSecs())
                        {
                            counter+=1;
                            setElapsedReps(-1);
                        }
            }
        });

        Display mdisp = getWindowManager().getDefaultDisplay();
        Point mdispSize = new Point();
        mdisp.getSize(mdispSize);
        displayWidth = mdispSize.x;

        // The engine starts asynchronously; the UK locale is set only when initialization does not
        // report ERROR.
        tts=new TextToSpeech(getApplicationContext(), new TextToSpeech.OnInitListener() {
                    @Override
                    public void onInit(int status) {
                        if(status != TextToSpeech.ERROR) {
                            tts.setLanguage(Locale.UK);
                        }
                    }
                });
        // Hidden until a REPS entry is opened, which also keeps them off before curItemSec is
        // first set.
        setRepsButtonVisibility(View.INVISIBLE);
    }//onCreate

    /**
     * Set elapsed reps with +1 or -1
     * @param diff +1 or -1
     */
    private void setElapsedReps(int diff) {
        // Called with 0, it only refreshes both texts. Example: sumReps 30 and elapsedReps 12 show
        // 12 and 18.
        elapsedReps+=diff;
        textViewElapsedReps.setText(String.valueOf(elapsedReps));
        textViewRemainderReps.setText(String.valueOf(sumReps-elapsedReps));
    }

    /**
     * Back button
     */
    private void back() {
        // The idle timer is cancelled so it cannot call back() again once the screen is closing.
        if (idleTimer!=null)
            idleTimer.cancel();
        home();
    }

    /**
     * Hardware back takes the same path as the on-screen back button.
     */
    public void onBackPressed() {
        back();
    }

    /**
     * A re-creation (a rotation) destroys the screen without back(), so its timers and speech
     * engine stop here.
     */
    @Override
    protected void onDestroy() {
        // counterTimer is always set by onCreate, but idleTimer exists only after a finish.
        if (idleTimer!=null)
            idleTimer.cancel();
        counterTimer.cancel();
        tts.shutdown();
        super.onDestroy();
    }

    /**
     * Get next exercise name for TTS
     * @param exercise exercise
     * @param curRoundIndex current exercise round
     * @param curItemIndex current exercise item
     * @param curRepsIndex current exercise item round
     * @return next exercise name for TTS
     */
    private String getNextItemTTS(Exercise exercise,int curRoundIndex, int curItemIndex,int curRepsIndex) {
        int newCurItemIndex=curItemIndex;
        // At the last item, when called from inside the loops, the index wraps to -1 if the
        // exercise or that item repeats, so item 0 is named next. Example: 3 items and 2 exercise
        // rounds take index 2 to -1 and return item 0's name.
        if (curItemIndex>=exercise.getItems().size()-1 && (curRoundIndex>=0||curRepsIndex>=0)) {
            if (exercise.getRound()>1 || exercise.getItems().get(curItemIndex).getRound()>1)
                newCurItemIndex=-1;
        }
        // The item round index is only tested against 0, so inside an item's rounds the name is
        // still that of the following item. A preparation call with all -1 gets item 0. With one
        // round of everything, index 2 of 3 stays and 2 < 2 fails, giving "".
        if (newCurItemIndex<exercise.getItems().size()-1) {
            Item item = exercise.getItems().get(newCurItemIndex + 1);
            if (item.isNameTTS())
                return item.getName();
        }
        return "";
    }

    /**
     * Finish counting and close the activity
     */
    private void home() {
        // counterFinish cancels the counter timer before the activity is finished.
        counterFinish();
        finish();
    }

    /**
     * ItemSecAdd
     * @param secs seconds
     * @param dir direction
     * @param type exercise type
     * @param displayType display type
     * @param round show round
     * @param name name of exercise
     * @param nextItemNameTTS next exercise name for TTS
     * @param ttsSec TTS repeat countdown
     * @return the created ItemSec
     */
    private ItemSec itemSecAdd(int secs, Item.Direction dir, ItemSec.ItemSecType type, Item.DisplayType displayType, String round, String name, String nextItemNameTTS, int ttsSec) {
        ItemSec itemSec=new ItemSec();
        itemSec.setSecs(secs);
        itemSec.setDir(dir);
        itemSec.setType(type);
        // PREPARING matches no case, so preparation seconds stay out of every total. For REPS,
        // secs holds the rep count.
        switch (type) {
            case PAUSE:
                sumPause+=secs;
                break;
            case TIME:
                sumTime+=secs;
                break;
            case REPS:
                sumReps+=secs;
                break;
        }
        itemSec.setDisplayType(displayType);
        itemSec.setRound(round);
        itemSec.setName(name);
        itemSec.setNextItemNameTTS(nextItemNameTTS);
        itemSec.setTtsSec(ttsSec);
        itemSecList.add(itemSec);
        return itemSec;
    }

    /**
     * Start main counter timer for exercise
     */
    private void createCounterTimer() {
        // Stops a pending auto-close once a run is resumed or restarted after the end.
        if (null != idleTimer) {
            idleTimer.cancel(); // Cancel first idle timer
        }
        counterTimer = new Timer();
        // TimerTask runs on the Timer's own thread, so it only posts to the handler: 2000 ms to
        // the first tick, then 1000 ms between ticks.
        counterTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                updateGUI();
            }
        }, 2000, 1000);
    }

    /**
     * Created while the activity is constructed on the main thread, so runnables posted from timer
     * threads run there, where views may be changed.
     */
    final Handler counterHandler = new Handler();

    private void updateGUI() {
        counterHandler.post(counterRunnable);
    }

    /**
     * Idle Timer for quit from exercise on doing nothing
     */
    private void createIdleTimer() {
        // First fires 60000 ms after the finish. back() cancels the timer on that first run.
        idleTimer = new Timer();
        idleTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                autoBack();
            }
        }, 60000, 1000);
    }

    final Handler idleHandler = new Handler();

    private void autoBack() {
        idleHandler.post(idleRunnable);
    }

    final Runnable idleRunnable = new Runnable() {
        @Override
        public void run() {
            back();
        }
    };

    /**
     * Run on counter task
     */
    final Runnable counterRunnable = new Runnable() {
        @Override
        public void run() {
            // A fresh run resets all progress and opens entry 0. setElapsedReps(0) just redraws
            // the reps texts.
            if (! started) {
                started=true;
                itemSecListIndex=0;
                round=0;
                elapsedTime=0;
                elapsedTimeOfExercise=0;
                elapsedReps=0;
                setElapsedReps(0);
                initItemSec();
                isRepsNameTtsSpoke=false;
            } else
                if (skipStatus==TaskStatus.SKIPPREV)
                {
                    // counter still equals secs only on the first tick after opening, or, for
                    // REPS, before any rep is marked. Then the index drops by 2, and the ++ below
                    // opens the previous entry. Otherwise it drops by 1 and the current entry
                    // reopens. Example: index 3 untouched goes to 1, then 2.
                    if (counter == curItemSec.getSecs())
                        itemSecListIndex -= 2;
                    else
                        itemSecListIndex--;
                    // From entry 0 the index can reach -2; clamping to -1 lets the ++ below reopen
                    // entry 0.
                    if (itemSecListIndex<0) itemSecListIndex=-1;
                    counter=0;
                    skipStatus=null;
                } else
                if (skipStatus==TaskStatus.SKIPNEXT) {
                    // Skip Next -> index stays, counter 0 moves on to the next item below
                    counter=0;
                    // With counter 0 the branch below adds one, so the next entry opens.
                    itemSecListIndex=Math.max(itemSecListIndex,0);
                    skipStatus=null;
                } else {
                    // Only timed entries count down here; a REPS counter moves only with the reps
                    // buttons. PREPARING time is kept out of both elapsed sums.
                    if (curItemSec.getType() == ItemSec.ItemSecType.PAUSE || curItemSec.getType() == ItemSec.ItemSecType.TIME || curItemSec.getType() == ItemSec.ItemSecType.PREPARING)
                        counter--;
                    if (curItemSec.getType() == ItemSec.ItemSecType.PAUSE || curItemSec.getType() == ItemSec.ItemSecType.TIME || curItemSec.getType() == ItemSec.ItemSecType.REPS)
                        elapsedTime++;
                    if (curItemSec.getType() == ItemSec.ItemSecType.PAUSE || curItemSec.getType() == ItemSec.ItemSecType.TIME)
                        elapsedTimeOfExercise++;
                }

            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

            // The end branch still falls through to the display code below, which redraws the last
            // entry's texts.
            if (counter <= 0) {
                itemSecListIndex++;
                if (itemSecListIndex >= itemSecList.size()) {
                    new Beep().beep(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, audioManager);
                    counterFinish();
                    createIdleTimer();
                } else {
                    new Beep().beep(ToneGenerator.TONE_PROP_ACK, audioManager);
                    initItemSec();
                }
            } else if (counter <= 5) {
                new Beep().beep(ToneGenerator.TONE_PROP_PROMPT, audioManager);
            } else
            {
                // Next Item
            if (counter==7 && (curItemSec.getType() == ItemSec.ItemSecType.PAUSE || curItemSec.getType() == ItemSec.ItemSecType.TIME  || curItemSec.getType() == ItemSec.ItemSecType.PREPARING)) {
                if (curItemSec.getNextItemNameTTS() != null && curItemSec.getNextItemNameTTS().length() > 0) {
                    String msg= getString(R.string.tts_next_item_is)+ " " + curItemSec.getNextItemNameTTS();
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                }
            } else {
                if (counter==7 && curItemSec.getType() == ItemSec.ItemSecType.REPS && !isRepsNameTtsSpoke) {
                    if (curItemSec.getNextItemNameTTS() != null && curItemSec.getNextItemNameTTS().length() > 0) {
                        String msg= getString(R.string.tts_next_item_is)+ " " + curItemSec.getNextItemNameTTS();
                        Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                        tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                        isRepsNameTtsSpoke = true;
                    }
                } else
                    if (counter!=7)
                        isRepsNameTtsSpoke=false;
            }
            }

            textViewElapsedTime.setText(timeToText(elapsedTime,exerciseDisplayType));

            // Clamped at 0, since skipping ahead leaves less elapsed time than the totals hold.
            textViewRemainderTime.setText(timeToText(Math.max(0,sumTime+sumPause-elapsedTimeOfExercise),exerciseDisplayType));

            // FORWARD shows the count done instead of the count left. Example: secs 90, counter 60
            // show 30.
            if (curItemSec.getDir() == Item.Direction.FORWARD) {
                int currentTime = curItemSec.getSecs() - counter;
                // The style widens as the shown value first reaches 1, 100 and 1000 digits'
                // thresholds; initItemSec set the style for 0.
                if (curItemSec.getDisplayType() == Item.DisplayType.SEC && (currentTime == 1000 || currentTime == 100 || currentTime == 1))
                    setCounterTextViewSecDisplayType(currentTime);
                textViewCounter.setText(timeToText(currentTime, curItemSec.getDisplayType()));
            } else {
                if (curItemSec.getType()==ItemSec.ItemSecType.REPS)
                {
                    // 9999, 999 and 99 narrow the style as reps drop. 1000 and 100 widen it again
                    // when the decrease button raises the count.
                    if (counter==9999 || counter==999 || counter==99 || counter==1000 || counter==100)
                        setCounterTextViewSecDisplayType(counter);
                    textViewCounter.setText(timeToText(counter,  curItemSec.getDisplayType()));
                } else
                {
                    if (curItemSec.getDisplayType() == Item.DisplayType.SEC) {
                        if (counter == 9999 || counter == 999 || counter == 99)
                            setCounterTextViewSecDisplayType(counter);
                        textViewCounter.setText(timeToText(counter, curItemSec.getDisplayType()));
                    } else
                    {
                        // At 59 the MM:SS counter switches to plain seconds. Only the counter's
                        // display type changes, so the entry shows MM:SS again when reopened.
                        if (counter==59) {
                            setCounterTextViewSecDisplayType(counter);
                            counterDisplayType=Item.DisplayType.SEC;
                        }
                        textViewCounter.setText(timeToText(counter, counterDisplayType));
                    }
                }
            }
            // Example: round 2 with a "/3" label shows "2/3".
            textViewRound.setText(round + curItemSec.getRound());
            // Skipped on the opening and final ticks. Counter 7 is also left out because the
            // next-item announcement speaks there, and a second QUEUE_FLUSH call would cut it off.
            if (counter > 0 && counter<curItemSec.getSecs() && curItemSec.getTtsSec()>0 && counter!=7)
                if (curItemSec.elapsedSec(counter) % curItemSec.getTtsSec() == 0)
                {
                    // Speaks exactly what the counter shows, in its current format.
                    String msg=textViewCounter.getText().toString();
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                    tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null);
                }
        }
    };

    /**
     * Init ItemSec
     */
    private void initItemSec() {
        // itemSecListIndex must be within the list; the tick's end branch keeps an index past the
        // end from reaching here.
        curItemSec = itemSecList.get(itemSecListIndex);
        counter = curItemSec.getSecs();
        // The round is the number of round starts up to this entry, so skipping back shows the
        // round of the entry reopened.
        round=0;
        for (int i=0;i<=itemSecListIndex;i++)
            if (itemSecList.get(i).getType2()== ItemSec.ItemSecType2.NEW_ROUND)
                round++;
        textViewRound.setText(round + curItemSec.getRound());
        // Reset per entry, so an MM:SS entry that switched to seconds at 59 starts in MM:SS again.
        counterDisplayType=curItemSec.getDisplayType();
        // SEC style is sized for the first value shown: 0 when counting up, secs when counting
        // down.
        switch (curItemSec.getDisplayType()) {
            case SEC:
                setCounterTextViewSecDisplayType(curItemSec.getDir() == Item.Direction.FORWARD ? 0 : curItemSec.getSecs());
                break;
            case MINSEC:
                setCounterTextViewMinDisplayType();
        }
        // The color is set after the style, so the appearance change does not leave the type color
        // out.
        setTextViewColor();
        String name_tmp="";
        String name=curItemSec.getName();
        if (name!=null && name.length()>0)
            name_tmp=name; else
            name_tmp=getString(R.string.caption_item_exercise);
        TextView textViewCurItemName = (TextView) findViewById(R.id.textview_cur_item_name);
        textViewCurItemName.setText(name_tmp);
        // The last entry shows the end caption as its next item.
        if (itemSecListIndex<itemSecList.size()-1) {
            ItemSec nextItemSec = itemSecList.get(itemSecListIndex+1);
            name_tmp="";
            name=nextItemSec.getName();
            if (name!=null && name.length()>0)
                name_tmp=name; else
                name_tmp=getString(R.string.caption_item_exercise);

            TextView textViewNextItemName = (TextView) findViewById(R.id.textview_next_item_name);
            textViewNextItemName.setText("->"+name_tmp);
        } else {
            TextView textViewNextItemName = (TextView) findViewById(R.id.textview_next_item_name);
            textViewNextItemName.setText("->"+getString(R.string.caption_item_the_end));
            }
        // The reps buttons show only while a REPS entry is current.
        switch (curItemSec.getType()) {
            case REPS:
                setRepsButtonVisibility(View.VISIBLE);
                break;
            default:
                setRepsButtonVisibility(View.INVISIBLE);
                break;
    }
    }

    private void setRepsButtonVisibility(int visibility) {
        buttonRepsInc.setVisibility(visibility);
        buttonRepsDec.setVisibility(visibility);
    }

    /**
     * Set text view Color by exercise type
     */
    private void setTextViewColor() {
         // PAUSE and PREPARING share one color and TIME has another. REPS matches no case, so the
         // counter keeps its color from before.
         switch (curItemSec.getType()) {
            case PAUSE:
                textViewCounter.setTextColor(Color.parseColor("#99ff33"));
                break;
            case TIME:
                textViewCounter.setTextColor(Color.parseColor("#ffff00"));
                break;
            case PREPARING:
                textViewCounter.setTextColor(Color.parseColor("#99ff33"));
                break;
         }
    }

    /**
     * Set counter text view elements (textsize, padding) by display type - seconds
     * @param curSec value whose digit count selects the style
     */
    private void setCounterTextViewSecDisplayType(int curSec) {
        // The value's digit count picks the style: up to 99, up to 999, or up to 9999. Above 9999
        // the style stays as it is. REPS entries use their own variants.
        if (curSec <= 99) {
            if (curItemSec.getType()== ItemSec.ItemSecType.REPS) {
                textViewCounter.setTextAppearance(getApplicationContext(), R.style.CounterTextViewSec99Reps);
                textViewCounter.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.CounterTextViewSec99Reps_paddingTop), 0, 0);
            } else
            {
                textViewCounter.setTextAppearance(getApplicationContext(), R.style.CounterTextViewSec99);
                textViewCounter.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.CounterTextViewSec99_paddingTop), 0, 0);
            }
        } else if (curSec <= 999) {
            if (curItemSec.getType()== ItemSec.ItemSecType.REPS) {
                textViewCounter.setTextAppearance(getApplicationContext(), R.style.CounterTextViewSec999Reps);
                textViewCounter.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.CounterTextViewSec999Reps_paddingTop), 0, 0);
            } else
            {
                textViewCounter.setTextAppearance(getApplicationContext(), R.style.CounterTextViewSec999);
                textViewCounter.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.CounterTextViewSec999_paddingTop), 0, 0);
            }
        } else if (curSec <= 9999) {
            if (curItemSec.getType()== ItemSec.ItemSecType.REPS) {
                textViewCounter.setTextAppearance(getApplicationContext(), R.style.CounterTextViewSec9999Reps);
                textViewCounter.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.CounterTextViewSec9999Reps_paddingTop), 0, 0);
            } else {
                textViewCounter.setTextAppearance(getApplicationContext(), R.style.CounterTextViewSec9999);
                textViewCounter.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.CounterTextViewSec9999_paddingTop), 0, 0);
            }
        }
        // The type color is set again after the appearance change.
        setTextViewColor();
    }

    /**
     * Set counter text view elements(textsize, padding) by display type - MM:SS
     */
    private void setCounterTextViewMinDisplayType() {
        // No color is set here; initItemSec calls setTextViewColor after this.
        textViewCounter.setTextAppearance(getApplicationContext(), R.style.CounterTextViewMin);
        textViewCounter.setPadding(0, getResources().getDimensionPixelOffset(R.dimen.CounterTextViewMin_paddingTop), 0, 0);
    }

    /**
     * Stop the counter and show the end of the exercise
     */
    private void counterFinish() {
        // Once cancelled, the timer runs no further ticks. Resuming or restarting needs
        // createCounterTimer.
        setTaskStatus(TaskStatus.FINISHED);
        counterTimer.cancel();
        TextView textViewCurItemName = (TextView) findViewById(R.id.textview_cur_item_name);
        textViewCurItemName.setText(getString(R.string.caption_item_the_end));
        TextView textViewNextItemName = (TextView) findViewById(R.id.textview_next_item_name);
        textViewNextItemName.setText("");
    }

    /**
     * Set task status (STARTED, PAUSED, etc)
     * @param taskStatus task status
     */
    private void setTaskStatus(TaskStatus taskStatus) {
        if (this.taskStatus!=null && this.taskStatus!=taskStatus) {
            // Only a swap between STARTED and PAUSED changes the play/pause icon. A move to
            // FINISHED leaves it as it is.
            if (this.taskStatus.equals(TaskStatus.STARTED) || this.taskStatus.equals(TaskStatus.PAUSED)) {
                if (taskStatus.equals(TaskStatus.STARTED)) {
                    buttonStartStop.setImageDrawable(loadDrawable(R.drawable.ic_pause_circle_outline_white_24dp));
                } else
                if (taskStatus.equals(TaskStatus.PAUSED)){
                    buttonStartStop.setImageDrawable(loadDrawable(R.drawable.ic_play_circle_outline_white_24dp));
                }
                buttonStartStop.refreshDrawableState();
            }
        }
        // Stored even when unchanged or when the icon is left alone.
        this.taskStatus=taskStatus;
    }

    private Drawable loadDrawable(int id) {
        return getResources().getDrawable(id);
    }

    /**
     * Convert seconds to MM:SS format
     * @param sec seconds
     * @return MM:SS format
     */
    private String secToMinSec(int sec) {
        // Minutes have no cap. Example: 125 gives "02:05" and 3725 gives "62:05".
        return String.format(Locale.getDefault(), "%02d", sec/60) + ":" + String.format(Locale.getDefault(), "%02d",sec%60);
    }

    /**
     * Set Text view text
     * @param time seconds or reps to show
     * @param displayType format MM:SS or xx
     * @return formatted text
     */
    private String timeToText(int time, Item.DisplayType displayType) {
        // SEC pads to two digits without cutting: 7 gives "07" and 123 gives "123".
        switch (displayType) {
            case SEC:
                return String.format("%02d", time);
            case MINSEC:
                return secToMinSec(time);
        }
        // Any other display type falls back to the SEC format.
        return String.format("%02d", time);
    }

    /**
     * taskStatus uses STARTED, PAUSED and FINISHED; SKIPPREV and SKIPNEXT appear only in
     * skipStatus.
     */
    private enum TaskStatus {
        STARTED,FINISHED,PAUSED,SKIPPREV,SKIPNEXT
    }

}
