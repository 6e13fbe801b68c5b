// Stand-in for the iFlytek cloud speech synthesizer (not served): speaks through Android's TextToSpeech and reports
// begin, progress and completion to the SynthesizerListener on the main thread.
package com.iflytek.cloud;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

public class SpeechSynthesizer {

	private static final int ERROR_ENGINE = 20999;

	private final Handler main = new Handler(Looper.getMainLooper());
	private final Map<String, String> params = new HashMap<String, String>();
	private final Map<String, String> texts = new HashMap<String, String>();
	private final Map<String, SynthesizerListener> listeners = new HashMap<String, SynthesizerListener>();
	private final Map<String, String> pending = new LinkedHashMap<String, String>();
	private final TextToSpeech tts;
	private int initStatus = 1; // 1: not yet known
	private int nextId;

	private SpeechSynthesizer(Context context, final InitListener initListener) {
		// The iFlytek synthesizer speaks with its own engine and cloud voices, but this stub sends
		// the text to whatever Android TextToSpeech engine the device has, so voices and timing
		// differ.
		tts = new TextToSpeech(context.getApplicationContext(), status -> main.post(() -> onInit(status, initListener)));
		// Only the start of speech, progress while speaking and completion are reported here.
		// iFlytek also reports synthesis buffering through onBufferProgress, which this stub never
		// calls.
		tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
			@Override
			public void onStart(String id) {
				main.post(() -> {
					SynthesizerListener l = listeners.get(id);
					if (l != null) {
						l.onSpeakBegin();
					}
				});
			}

			@Override
			public void onRangeStart(String id, int start, int end, int frame) {
				main.post(() -> {
					SynthesizerListener l = listeners.get(id);
					String text = texts.get(id);
					if (l != null && text != null && text.length() > 0) {
						l.onSpeakProgress(end * 100 / text.length(), start, end);
					}
				});
			}

			@Override
			public void onDone(String id) {
				main.post(() -> finish(id, null));
			}

			@Override
			public void onError(String id) {
				main.post(() -> finish(id, new SpeechError(ERROR_ENGINE, "speech engine error")));
			}
		});
	}

	public static SpeechSynthesizer createSynthesizer(Context context, InitListener listener) {
		return new SpeechSynthesizer(context, listener);
	}

	private void onInit(int status, InitListener initListener) {
		initStatus = status;
		if (status == TextToSpeech.SUCCESS) {
			// The language is fixed to Simplified Chinese. iFlytek chooses the voice from its
			// voice_name parameter, which this stub keeps in params but never applies.
			tts.setLanguage(Locale.SIMPLIFIED_CHINESE);
			applyParameters();
		}
		if (initListener != null) {
			initListener.onInit(status == TextToSpeech.SUCCESS ? 0 : ERROR_ENGINE);
		}
		Map<String, String> waiting = new LinkedHashMap<String, String>(pending);
		pending.clear();
		for (Map.Entry<String, String> e : waiting.entrySet()) {
			if (status != TextToSpeech.SUCCESS || speak(e.getKey(), e.getValue()) != TextToSpeech.SUCCESS) {
				finish(e.getKey(), new SpeechError(ERROR_ENGINE, "speech engine not available"));
			}
		}
	}

	/** "params" with null clears all; "speed" and "pitch" (0..100, 50 normal), "volume" (0..100), "stream_type" are applied. */
	public boolean setParameter(String key, String value) {
		if ("params".equals(key) && value == null) {
			params.clear();
		} else if (value == null) {
			params.remove(key);
		} else {
			params.put(key, value);
		}
		if (initStatus == TextToSpeech.SUCCESS) {
			applyParameters();
		}
		return true;
	}

	private void applyParameters() {
		tts.setSpeechRate(Math.max(1, number("speed", 50)) / 50f);
		tts.setPitch(Math.max(1, number("pitch", 50)) / 50f);
	}

	private int number(String key, int def) {
		try {
			return Math.min(100, Integer.parseInt(params.get(key)));
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public int startSpeaking(String text, SynthesizerListener listener) {
		String id = "utterance-" + (++nextId);
		texts.put(id, text == null ? "" : text);
		if (listener != null) {
			listeners.put(id, listener);
		}
		if (initStatus == TextToSpeech.SUCCESS || initStatus == 1) {
			if (speak(id, texts.get(id)) == TextToSpeech.SUCCESS) {
				return 0;
			}
			if (initStatus == 1) { // the engine is not bound yet: spoken once it is
				pending.put(id, texts.get(id));
				return 0;
			}
		}
		finish(id, new SpeechError(ERROR_ENGINE, "speech engine not available"));
		return ERROR_ENGINE;
	}

	private int speak(String id, String text) {
		Bundle b = new Bundle();
		b.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, Math.min(1f, Math.max(0, number("volume", 50)) / 50f));
		b.putInt(TextToSpeech.Engine.KEY_PARAM_STREAM, number("stream_type", AudioManager.STREAM_MUSIC));
		return tts.speak(text, TextToSpeech.QUEUE_ADD, b, id);
	}

	private void finish(String id, SpeechError error) {
		texts.remove(id);
		pending.remove(id);
		SynthesizerListener l = listeners.remove(id);
		if (l != null) {
			l.onCompleted(error);
		}
	}

	public void stopSpeaking() {
		pending.clear();
		texts.clear();
		listeners.clear();
		tts.stop();
	}

	public void destroy() {
		stopSpeaking();
		tts.shutdown();
	}
}
