/*
 * Shows one exercise Item as an editable form and writes the edits back into that same Item.
 * newInstance stores the Item and a focus flag as arguments, and onCreate reads them back.
 * onCreateView fills the text fields, radio buttons and child MinSecFragment pickers from the
 * Item. getItem copies the widget values back into the Item and returns it. Repetitions and
 * duration exclude each other: typing reps zeroes the duration, a positive duration clears reps,
 * and each switch enables the matching TTS field. The insert and delete buttons pass this
 * fragment's tag to the host activity, which must implement the listener interface.
 */
package hu.galritix.planktime;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import hu.galritix.planktime.model.Item;
import hu.galritix.planktime.model.MinSecFragment;

public class ExerciseItemFragment extends Fragment
        implements MinSecFragment.OnDurationChangeListener {
    // the fragment initialization parameters
    private static final String ARG_ITEM = "item";
    private static final String ARG_SETFOCUS = "setFocus";
    /**
     * Read from the arguments in onCreate; getItem changes this same object and returns it. If
     * there are no arguments it stays null, and onCreateView reads it, so instances should be made
     * with newInstance.
     */
    private Item item;
    private boolean setFocus = false;
    private View view;
    /**
     * Set in onAttach and cleared in onDetach; all three button handlers call it.
     */
    private OnExerciseItemFragmentInteractionListener mListener;
    /**
     * The duration picker and the TTS duration picker are cached here because the reps watcher and
     * afterChanged both toggle them.
     */
    private MinSecFragment minSecDur;
    private MinSecFragment minSecTtsDur;

    private EditText editTextReps;
    private EditText editTextTtsItemReps;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param item the exercise item to edit.
     * @param setFocus whether the duration field gets the focus.
     * @return A new instance of fragment ExerciseItemFragment.
     */
    public static ExerciseItemFragment newInstance(Item item, boolean setFocus) {
        // The Item goes into the Bundle with putSerializable, so Item must be Serializable.
        ExerciseItemFragment fragment = new ExerciseItemFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_ITEM, item);
        args.putBoolean(ARG_SETFOCUS, setFocus);
        fragment.setArguments(args);
        return fragment;
    }

    public ExerciseItemFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            item = (Item) getArguments().getSerializable(ARG_ITEM);
            setFocus = getArguments().getBoolean(ARG_SETFOCUS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_exercise_item, container, false);

        editTextReps = (EditText) view.findViewById(R.id.editText_item_reps);

        minSecDur = (MinSecFragment) getChildFragmentManager().findFragmentById(R.id.minSec_dur);
        minSecTtsDur = (MinSecFragment) getChildFragmentManager().findFragmentById(R.id.minSec_tts_dur);
        editTextTtsItemReps = (EditText) view.findViewById(R.id.editText_tts_item_reps);

        editTextReps.addTextChangedListener(new TextWatcher() {
                                                  @Override
                                                  public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                                                  }

                                                  @Override
                                                  public void onTextChanged(CharSequence s, int start, int before, int count) {

                                                  }

                                                  @Override
                                                  public void afterTextChanged(Editable s) {
                                                      // Reps mode wins only when reps text is present and
                                                      // the duration is still positive. The listener is
                                                      // detached while the duration is set to zero so this
                                                      // change does not call back into afterChanged, then
                                                      // it is attached again.
                                                      if (editTextReps.getText().length() > 0 && minSecDur.getSecs() > 0) {
                                                          minSecDur.setOnDurationChangeListener(null);

                                                          minSecDur.setSecs(0);

                                                          minSecDur.setOnDurationChangeListener(ExerciseItemFragment.this);

                                                          // In reps mode the TTS duration is zeroed and
                                                          // disabled and the TTS reps field is enabled.
                                                          minSecTtsDur.setSecs(0);
                                                          minSecTtsDur.setEnabled(false);
                                                          editTextTtsItemReps.setEnabled(true);
                                                      }
                                                  }
                                              }
        );
        // The listener is attached before the stored duration is loaded. At that point the reps
        // field is still empty, so afterChanged clears nothing.
        minSecDur.setOnDurationChangeListener(this);

        minSecDur.setSecs(item.getDuration());
        if (setFocus)
            minSecDur.setFocus();

        // Setting this text fires the watcher added above. Example: with duration 30 and reps 10,
        // setSecs(30) runs first, then setText("10") sees secs 30 > 0, so the duration becomes 0
        // and reps win.
        if (item.getReps() > 0)
            editTextReps.setText(String.valueOf(item.getReps()));
        else
            editTextReps.setText("");

        // Any display type other than MINSEC checks the "min" radio, and getItem maps that radio
        // back to SEC.
        if (item.getDisplayType() == Item.DisplayType.MINSEC)
            ((RadioButton) view.findViewById(R.id.radio_display_type_minsec)).setChecked(true);
        else
            ((RadioButton) view.findViewById(R.id.radio_display_type_min)).setChecked(true);

        if (item.getDir() == Item.Direction.BACKWARD)
            ((RadioButton) view.findViewById(R.id.radio_dir_backward)).setChecked(true);
        else
            ((RadioButton) view.findViewById(R.id.radio_dir_forward)).setChecked(true);

        MinSecFragment minSecFragment = (MinSecFragment) getChildFragmentManager().findFragmentById(R.id.minSec_rest);
        minSecFragment.setSecs(item.getRest());

        if (item.getRestDisplayType() == Item.DisplayType.MINSEC)
            ((RadioButton) view.findViewById(R.id.radio_rest_display_type_minsec)).setChecked(true);
        else
            ((RadioButton) view.findViewById(R.id.radio_rest_display_type_min)).setChecked(true);

        if (item.getRestDir() == Item.Direction.BACKWARD)
            ((RadioButton) view.findViewById(R.id.radio_rest_dir_backward)).setChecked(true);
        else
            ((RadioButton) view.findViewById(R.id.radio_rest_dir_forward)).setChecked(true);

        ((EditText) view.findViewById(R.id.editText_item_round)).setText(String.valueOf(item.getRound()));

        ((EditText) view.findViewById(R.id.editText_item_name)).setText(String.valueOf(item.getName()));

        ((CheckBox) view.findViewById(R.id.checkBox_nameTTS)).setChecked(item.isNameTTS());

        // Unlike the reps field, the TTS reps field shows "0" rather than empty text when the
        // value is zero.
        minSecTtsDur.setSecs(item.getDurTTSSec());
        MinSecFragment minSecTtsRest = (MinSecFragment) getChildFragmentManager().findFragmentById(R.id.minSec_tts_rest);
        minSecTtsRest.setSecs(item.getRestTTSSec());
        editTextTtsItemReps.setText(String.valueOf(item.getRepsTTS()));
        // Buttons
        view.findViewById(R.id.button_new_above).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag is what tells the host which item page to insert next to or delete.
                mListener.exerciseItemFragmentInsertAbove(getTag());

            }
        });
        view.findViewById(R.id.button_delete).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.exerciseItemFragmentDelete(getTag());

            }
        });

        view.findViewById(R.id.button_new_under).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mListener.exerciseItemFragmentInsertUnder(getTag());

            }
        });

        return view;
    }

    public Item getItem() {
        // Each picker and widget is looked up again, so this must run after onCreateView has set
        // view and attached the child fragments.
        item.setDuration(((MinSecFragment) getChildFragmentManager().findFragmentById(R.id.minSec_dur)).getSecs());

        item.setReps(editText2Int(R.id.editText_item_reps));

        // If no radio in the group is checked, no case matches and the Item keeps its previous
        // direction; the other switches behave the same way.
        switch (((RadioGroup) view.findViewById(R.id.radioGroup_dir)).getCheckedRadioButtonId()) {
            case R.id.radio_dir_forward:
                item.setDir(Item.Direction.FORWARD);
                break;
            case R.id.radio_dir_backward:
                item.setDir(Item.Direction.BACKWARD);
                break;
        }

        switch (((RadioGroup) view.findViewById(R.id.radioGroup_display_type)).getCheckedRadioButtonId()) {
            case R.id.radio_display_type_min:
                item.setDisplayType(Item.DisplayType.SEC);
                break;
            case R.id.radio_display_type_minsec:
                item.setDisplayType(Item.DisplayType.MINSEC);
                break;
        }
        item.setRest(((MinSecFragment) getChildFragmentManager().findFragmentById(R.id.minSec_rest)).getSecs());

        switch (((RadioGroup) view.findViewById(R.id.radioGroup_rest_dir)).getCheckedRadioButtonId()) {
            case R.id.radio_rest_dir_forward:
                item.setRestDir(Item.Direction.FORWARD);
                break;
            case R.id.radio_rest_dir_backward:
                item.setRestDir(Item.Direction.BACKWARD);
                break;
        }

        switch (((RadioGroup) view.findViewById(R.id.radioGroup_rest_display_type)).getCheckedRadioButtonId()) {
            case R.id.radio_rest_display_type_min:
                item.setRestDisplayType(Item.DisplayType.SEC);
                break;
            case R.id.radio_rest_display_type_minsec:
                item.setRestDisplayType(Item.DisplayType.MINSEC);
                break;
        }

        item.setRound(editText2Int(R.id.editText_item_round));

        item.setName(((EditText) view.findViewById(R.id.editText_item_name)).getText().toString());
        item.setNameTTS(((CheckBox) view.findViewById(R.id.checkBox_nameTTS)).isChecked());
        item.setDurTTSSec(((MinSecFragment) getChildFragmentManager().findFragmentById(R.id.minSec_tts_dur)).getSecs());
        item.setRestTTSSec(((MinSecFragment) getChildFragmentManager().findFragmentById(R.id.minSec_tts_rest)).getSecs());
        item.setRepsTTS(editText2Int(R.id.editText_tts_item_reps));

        return item;
    }

    /**
     * Turns an EditText's text into an int, where empty text gives 0. For example "" gives 0 and
     * "12" gives 12. Integer.valueOf throws NumberFormatException for text that is not a number or
     * does not fit in an int.
     */
    private int editText2Int(int editText_id) {
        String str = ((EditText) view.findViewById(editText_id)).getText().toString();
        if (str.length() == 0)
            return 0;
        else
            return Integer.valueOf(str);
    }
    /**
     * Called by the duration picker when its value changes. A positive duration together with reps
     * text switches to duration mode. Clearing the reps text fires the reps watcher again, but
     * with empty text it does nothing.
     */
    @Override
    public void afterChanged() {
        if (minSecDur.getSecs() > 0 && editTextReps.getText().length() > 0) {
            editTextReps.getText().clear();

            editTextTtsItemReps.getText().clear();
            // In duration mode the TTS reps are cleared and disabled, and the TTS duration picker
            // is enabled.
            editTextTtsItemReps.setEnabled(false);
            minSecTtsDur.setEnabled(true);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host activity does not implement
        // OnExerciseItemFragmentInteractionListener.
        if (context instanceof Activity) {
            mListener = (OnExerciseItemFragmentInteractionListener) context;
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Below API level M the listener is also assigned here; from M upward only
        // onAttach(Context) assigns it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            mListener = (OnExerciseItemFragmentInteractionListener) activity;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference means the fragment no longer points at a host it has left.
        mListener = null;
    }

    /**
     * Each callback receives the tag of the fragment whose button was pressed, and the host uses
     * it to pick the page to insert next to or delete.
     */
    public interface OnExerciseItemFragmentInteractionListener {
        void exerciseItemFragmentInsertAbove(String addAbovePageId);

        void exerciseItemFragmentInsertUnder(String addUnderPageId);

        void exerciseItemFragmentDelete(String deletedtPageId);
    }
}
