/*
 * Plays short notification sounds from a fixed table of raw resources through one process-wide
 * SoundPool. load() builds the pool once and loads the chosen table entries, storing each returned
 * sample id at that entry's index, with 0 marking an entry left out. play() looks up the index,
 * stop() ends the stream the latest play() started, and release() frees the pool so a later load()
 * can build it again. All state is static, so play() has no effect until load() has run.
 */
package com.velsadex.slib.android;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.velsadex.slib.R;

import java.util.ArrayList;
import java.util.List;

public class SNotifySounds {
    private static final String TAG = "SNotifySounds";
    private static final boolean DEBUG = false;

    private static SoundPool sSoundPool;
    private static final SNotifySounds sInstance = new SNotifySounds();
    /**
     * Stream of the last play(), which stop() ends.
     */
    private static int sStreamId = 0;
    /**
     * Resource table whose positions are the SOUND_ID_* values below, so both lists must keep the
     * same order.
     */
    private static final int[] NOTIFY_SOUNDS = new int[]{
            R.raw.adorable,
            R.raw.crash,
            R.raw.drip,
            R.raw.fresh,
            R.raw.grass,
            R.raw.ice,
            R.raw.lively,
            R.raw.lovely,
            R.raw.nature,
            R.raw.ocean,
            R.raw.ohoh,
            R.raw.papaw,
            R.raw.rain,
            R.raw.raindrops,
            R.raw.rat_a_tat,
            R.raw.sandcastle,
            R.raw.stream,
            R.raw.windbell};

    public final static int SOUND_ID_ADORABLE = 0;
    public final static int SOUND_ID_CRASH = 1;
    public final static int SOUND_ID_DRIP = 2;
    public final static int SOUND_ID_FRESH = 3;
    public final static int SOUND_ID_GRASS = 4;
    public final static int SOUND_ID_ICE = 5;
    public final static int SOUND_ID_LIVELY = 6;
    public final static int SOUND_ID_LOVELY = 7;
    public final static int SOUND_ID_NATURE = 8;
    public final static int SOUND_ID_OCEAN = 9;
    public final static int SOUND_ID_OH_OH = 10;
    public final static int SOUND_ID_PAPAW = 11;
    public final static int SOUND_ID_RAIN = 12;
    public final static int SOUND_ID_RAINDROPS = 13;
    public final static int SOUND_ID_RAT_A_TAT = 14;
    public final static int SOUND_ID_SANDCASTLE = 15;
    public final static int SOUND_ID_STREAM = 16;
    public final static int SOUND_ID_WIND_BELL = 17;

    /**
     * Equals the table length of 18 and bounds the id that play() accepts.
     */
    public final static int SOUND_ID_MAX = 18;

    /**
     * Sample id per table index, filled by load(); 0 means the entry was not loaded.
     */
    private static int[] sArrSoundId;
    static {
        sArrSoundId = new int[NOTIFY_SOUNDS.length];
    }

    public static SNotifySounds getInstance() {
        return sInstance;
    }

    public static void load(final Context context){
        load(context, null);
    }

    /**
     * arrSoundId lists table indexes to load, and null or empty loads all of them. While a pool
     * exists the call does nothing, so a second call with a different list is ignored until
     * release().
     */
    public static void load(final Context context, final int[] arrSoundId){
        if(sSoundPool == null){
            List<Integer> list = new ArrayList<>();
            if(arrSoundId == null || arrSoundId.length == 0){
                for(int i = 0; i < NOTIFY_SOUNDS.length; i++){
                    list.add(i);
                }
            }else{
                for(int i = 0; i < arrSoundId.length; i++){
                    list.add(arrSoundId[i]);
                }
            }
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                final AudioAttributes audioAttrib = new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build();
                // The pool can play as many streams at once as sounds were chosen.
                sSoundPool = new SoundPool.Builder()
                        .setMaxStreams(list.size())
                        .setAudioAttributes(audioAttrib)
                        .build();
            }else{
                sSoundPool = new SoundPool(list.size(), AudioManager.STREAM_NOTIFICATION, 0);
            }
            // j advances with i on every pass, so each sample id lands at its own table index. For
            // example, arrSoundId {2} stores DRIP's sample id at index 2 and 0 at the other 17.
            int j = 0;
            for(int i = 0; i < NOTIFY_SOUNDS.length; i++){
                if(list.contains(i)){
                    sArrSoundId[j++] = sSoundPool.load(context, NOTIFY_SOUNDS[i], 1);
                }else{
                    sArrSoundId[j++] = 0;
                }
            }

            // The listener does nothing, so play() does not wait for loading to finish.
            sSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
                @Override
                public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                }
            });
        }
    }

    public static void play(final int id){
        // Ids outside 0..17 throw even before the pool exists.
        if(id < 0 || id >= SOUND_ID_MAX) throw new IllegalArgumentException("[play] id is out of bounds (" + id + "/" + SOUND_ID_MAX + ")");
        if(sSoundPool != null){
            // Entries that load() left out hold 0 and are skipped without error.
            if(sArrSoundId[id] != 0) {
                // Plays once with no loop, priority 0 and normal rate. The returned stream id
                // replaces the previous one, so only the latest stream can be stopped.
                sStreamId = sSoundPool.play(sArrSoundId[id], 0.1F, 1.0F, 0, 0, 1.0F);
            }
        }
    }

    public static void stop(){
        if(sSoundPool != null && sStreamId != 0){
            sSoundPool.stop(sStreamId);
            sStreamId = 0;
        }
    }

    /**
     * Nulls the pool so that load() can rebuild it; until then play() and stop() do nothing.
     */
    public static void release(){
        if(sSoundPool != null){
            sSoundPool.release();
            sSoundPool = null;
        }
    }
}
