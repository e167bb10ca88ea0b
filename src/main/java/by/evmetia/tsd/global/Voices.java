/*
 * Keeps one process-wide SoundPool with a fixed set of raw sound resources preloaded, and plays
 * them by resource id. getInstance builds the single instance on first call; its constructor
 * creates the pool and loads every sound, and play then looks up the pool's sound id for a
 * resource.
 */
package by.evmetia.tsd.global;

import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;

import by.evmetia.tsd.R;

import java.util.HashMap;

public class Voices {

    private static Voices sInstance;
    private SoundPool mSoundPool;
    /**
     * Maps a raw resource id to the id that SoundPool.load returned; only loads that returned a
     * positive id are stored.
     */
    private HashMap<Integer, Integer> mapSound = new HashMap<>();

    public static synchronized Voices getInstance() {
        if (sInstance == null) {
            sInstance = new Voices();
        }
        return sInstance;
    }

    private Voices() {

        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .build();

        // A limit of one stream means at most one sound plays at a time.
        mSoundPool = new SoundPool.Builder()
                .setMaxStreams(1)
                .setAudioAttributes(audioAttributes)
                .build();

        loadVoices();
    }

    private void loadVoice(int resId) {
        int soundId = mSoundPool.load(App.instance, resId, 1);
        if (soundId > 0) {
            mapSound.put(resId, soundId);
        }
    }


    private void loadVoices() {
        loadVoice(R.raw.goodnotfound);
        loadVoice(R.raw.notinorder);
        loadVoice(R.raw.notinassort);
        loadVoice(R.raw.wrongprice);
        loadVoice(R.raw.promotion);
        loadVoice(R.raw.beepwarning);
        loadVoice(R.raw.success);
    }

    public void play(int resId) {
        // Resources that are not in the load list, or that failed to load, give null and are
        // ignored without error.
        Integer soundId = mapSound.get(resId);
        if (soundId != null) {
            Handler handler = new Handler();
            // Both channels play at volume 1, with priority 0, no looping and normal rate.
            handler.post(() -> mSoundPool.play(soundId, 1, 1, 0, 0, 1));
        }
    }

}
