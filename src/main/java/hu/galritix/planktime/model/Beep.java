package hu.galritix.planktime.model;

import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;

public class Beep {

    private ToneGenerator toneG = null;
    private int beepCount = 0;

    public void beep(int toneType, AudioManager audioManager) {
        final int MAX_DURATION = 500;

        // The music stream's volume plus 75 sets the tone loudness, so music volume 5 gives 80.
        int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) + 75;

        if (toneG == null) {
            // The constructor can throw a RuntimeException; the beep is then skipped and the next
            // call tries again.
            try {
                toneG = new ToneGenerator(AudioManager.STREAM_ALARM, volume);
            } catch (RuntimeException e) {
                // Ignoring exception
            }
        }

        if (toneG != null) {
            toneG.startTone(toneType);

            final int beep = ++beepCount;
            Handler handler = new Handler(Looper.getMainLooper());

            // Releasing 600 ms after the latest beep frees the generator, so the next beep after
            // that builds a new one with the current volume.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toneG != null && beep == beepCount) {
                        toneG.release();
                        toneG = null;
                    }
                }
            }, MAX_DURATION + 100);
        }
    }
}
