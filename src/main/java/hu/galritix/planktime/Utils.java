/*
 * Holds two helpers: a text truncation routine that fits a string into a pixel width with a given
 * ending, and tone playback. playTone shares one ToneGenerator across calls and schedules its
 * release 200 ms later on the main looper. A counter makes sure only the newest call's scheduled
 * release frees the generator.
 */
package hu.galritix.planktime;

import android.graphics.Paint;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.util.Log;

public class Utils {

    private boolean ttsInitialized;
    private TextToSpeech tts;
    private ToneGenerator toneGenerator = null;
    private int toneCount = 0;

    public String getOptLengthString(String orig, Paint textPaint,long maxAvaiableWidthInPixel, String endWith){

        float origWidthInPixel = textPaint.measureText(orig);
        float widthOfEndWith = textPaint.measureText(endWith);

        if (origWidthInPixel <= maxAvaiableWidthInPixel){
            return orig;
        }
        else if (maxAvaiableWidthInPixel<= widthOfEndWith){
            return endWith;
        }

        else {
            float summedWidth = 0;
            int i = 0;
            // A do-while is used; since this branch is reached only when the ending fits, the
            // first pass matches the while-first loop in MainActivity. It stops at the first
            // prefix whose measured width with the ending reaches the limit, and the decrement
            // then drops that last character.
            do {
                i++;
                summedWidth = textPaint.measureText(orig.substring(0, i) + endWith);
            }
            while (i < orig.length() && summedWidth < maxAvaiableWidthInPixel);
            i--;

            return orig.substring(0, i) + endWith;
        }
    }

    public void playTone(int toneType){
        Log.d("ContentValues", "playTone");
        try {
            // The generator is created lazily. A second call within 200 ms reuses it, and only the
            // release posted by the latest call frees it.
            if(toneGenerator == null) {
                toneGenerator = new ToneGenerator(android.media.AudioManager.USE_DEFAULT_STREAM_TYPE, 100);
            }
            toneGenerator.startTone(toneType);

            // Each call captures its own number. For calls at 0 ms and 100 ms, the release at 200
            // ms sees 1 against 2 and does nothing, and the release at 300 ms frees the generator.
            final int tone = ++toneCount;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (toneGenerator != null && tone == toneCount) {
                        Log.d("ContentValues", "ToneGenerator released");
                        toneGenerator.release();
                        toneGenerator = null;
                    }
                }
            }, 200);//the delay length in ms
        } catch (Exception e) {
            Log.d("ContentValues", "Exception while playing sound:" + e);
        }

    }
}
