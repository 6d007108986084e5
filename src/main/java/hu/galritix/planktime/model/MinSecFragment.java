/*
 * Shows minute and second fields, reads them back as a single second count, and writes a second
 * count back as zero-padded minutes and seconds. Every edit to either field calls the
 * duration-change listener when one is set, and onDetach drops both listeners. getSecs, setSecs,
 * setEnabled and setFocus all work through the inflated view, so they can be used only after
 * onCreateView has run.
 */
package hu.galritix.planktime.model;

import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import hu.galritix.planktime.R;

/**
 * A simple {@link Fragment} subclass for entering a duration in minutes and seconds.
 * Use the {@link MinSecFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MinSecFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private View view;
    private EditText durationSec;
    private EditText durationMin;
    private OnDurationChangeListener onDurationChangeListener;

    public MinSecFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @param item not used.
     * @return A new instance of fragment MinSecFragment.
     */
    public static MinSecFragment newInstance(Item item) {
        // The item argument is ignored, and the bundle stays empty.
        MinSecFragment fragment = new MinSecFragment();
        Bundle args = new Bundle();

        fragment.setArguments(args);
        return fragment;
    }

    public interface OnDurationChangeListener {
        void afterChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_min_sec, container, false);

        durationSec = (EditText) view.findViewById(R.id.editText_sec);
        durationMin = (EditText) view.findViewById(R.id.editText_min);

        // Both watchers only report that something changed; the listener has to call getSecs to
        // get the new value.
        durationMin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onDurationChangeListener != null) {
                    onDurationChangeListener.afterChanged();
                }
            }
        });

        durationSec.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (onDurationChangeListener != null) {
                    onDurationChangeListener.afterChanged();
                }
            }
        });

        return view;
    }

    /**
     * Both fields are null until onCreateView runs, so calling this earlier throws.
     */
    public void setEnabled(boolean enabled) {
        durationSec.setEnabled(enabled);
        durationMin.setEnabled(enabled);
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing both listeners stops the text watchers from calling back once the fragment is
        // detached.
        mListener = null;
        onDurationChangeListener = null;
    }

    /**
     * Each field may hold only digits or be empty, because Integer.valueOf throws on any other
     * text. For example, minutes "02" and seconds "05" give 2 * 60 + 5 = 125, both empty give 0,
     * and seconds above 59 are added as they are, so "1" and "75" give 135.
     */
    public int getSecs() {
        String durSec = ((EditText) view.findViewById(R.id.editText_sec)).getText().toString();
        String durMin = ((EditText) view.findViewById(R.id.editText_min)).getText().toString();

        int sec = 0;
        if (durSec.length() > 0 || durMin.length() > 0) {
            if (durSec.length() > 0) {
                sec += Integer.valueOf(durSec);
            }

            if (durMin.length() > 0) {
                sec += Integer.valueOf(durMin) * 60;
            }
        }

        return sec;
    }

    /**
     * Splits the count into whole minutes and leftover seconds: 125 gives "02" and "05", and 3600
     * gives "60" and "00". Each setText fires that field's watcher, so the listener is called
     * twice, and on the first call getSecs sees the new minutes with the old seconds.
     */
    public void setSecs(int secs) {
        ((EditText) view.findViewById(R.id.editText_min)).setText(lPad(secs / 60));
        ((EditText) view.findViewById(R.id.editText_sec)).setText(lPad(secs % 60));
    }

    /**
     * Pads to two digits only: 7 gives "07", while 125 stays "125".
     */
    private String lPad(int num) {
        String result;

        if (num < 10) {
            result = "0" + String.valueOf(num);
        } else {
            result = String.valueOf(num);
        }

        return result;
    }

    /**
     * Focus goes to the seconds field, not the minutes field.
     */
    public void setFocus() {
        view.findViewById(R.id.editText_sec).requestFocus();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    public void setOnDurationChangeListener(OnDurationChangeListener onDurationChangeListener) {
        this.onDurationChangeListener = onDurationChangeListener;
    }
}
