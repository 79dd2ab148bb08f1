// Stand-in for the iFlytek speech SDK: a recogniser that "hears" the text handed to hear() and reports it on the main looper as the service does.
package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class SpeechRecognizer {
    private static String heard;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> params = new HashMap<>();
    private Runnable session;

    private SpeechRecognizer() {
    }

    /** The one extra hook: the next listening session hears this text (once). */
    public static synchronized void hear(String text) {
        heard = text;
    }

    private static synchronized String takeHeard() {
        String text = heard;
        heard = null;
        return text;
    }

    public static SpeechRecognizer createRecognizer(Context context, final InitListener listener) {
        SpeechRecognizer recognizer = new SpeechRecognizer();
        // Always reports 0, even though the SDK reports an error code when set-up fails.
        if (listener != null) recognizer.handler.post(() -> listener.onInit(0));
        return recognizer;
    }

    /** Key PARAMS with null clears every parameter. */
    public boolean setParameter(String key, String value) {
        if (SpeechConstant.PARAMS.equals(key) && value == null) params.clear();
        else params.put(key, value);
        return true;
    }

    /** Reports begin, volume, end, then the result (isLast), as the service does; with nothing heard, error 10118. */
    public int startListening(final RecognizerListener listener) {
        cancel();
        final String text = takeHeard();
        session = () -> {
            session = null;
            if (text == null || text.isEmpty()) {
                listener.onError(new SpeechError(10118, "您好像没有说话哦"));
                return;
            }
            listener.onBeginOfSpeech();
            // This is one fixed volume, whereas the SDK keeps reporting the live microphone level.
            listener.onVolumeChanged(15, new byte[0]);
            listener.onEndOfSpeech();
            listener.onResult(new RecognizerResult(resultJson(text)), true);
        };
        handler.post(session);
        return 0;
    }

    private static String resultJson(String text) {
        try {
            JSONObject word = new JSONObject().put("w", text);
            JSONObject ws = new JSONObject().put("cw", new JSONArray().put(word));
            return new JSONObject().put("sn", 1).put("ls", true).put("ws", new JSONArray().put(ws)).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The heard text is already complete, so the session still reports it. */
    public void stopListening() {
    }

    /** Drops the session without reporting anything. */
    public void cancel() {
        if (session != null) handler.removeCallbacks(session);
        session = null;
    }

    public boolean destroy() {
        cancel();
        return true;
    }
}
