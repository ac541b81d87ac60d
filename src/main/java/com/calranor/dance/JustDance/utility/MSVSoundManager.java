/*
 * Plays short interface sounds through a single SoundPool owned by a lazily created singleton,
 * which also listens for audio-focus changes. The manager is either awake, with a pool and a map
 * from resource IDs to loaded pool sound IDs, or asleep, with no pool and a list of resource IDs
 * to reload. The pool is created only in wake, so wake must run before the first sound is prepared
 * or played. Transient focus loss only sets shush, which silences playSound without unloading
 * anything.
 */
package com.calranor.dance.JustDance.utility;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.R;

import java.util.Random;
import java.util.Vector;

public class MSVSoundManager implements AudioManager.OnAudioFocusChangeListener {
    
    static MSVSoundManager instance = null;
    
    /**
     * Non-null exactly while asleep; holds resource IDs to load again on wake, without duplicates.
     */
    private Vector<Integer> sleep = null;
    private SoundPool       pool  = null;
    private boolean         shush = false;
    /**
     * Keys are raw resource IDs and values are the sound IDs returned by SoundPool.load.
     */
    private SparseIntArray  sounds  = new SparseIntArray();
    private Random          random = new Random(System.currentTimeMillis());
    
    private MSVSoundManager() {
    }
    
    public static MSVSoundManager getInstance() {
        if (instance == null) {
            instance = new MSVSoundManager();
        }
        return instance;
    }
    
    /**
     * While asleep, only records the ID for later loading; when awake, loads it once and ignores
     * repeat calls for an ID already in the map.
     */
    public synchronized void prepareSound(int soundRessourceID) {
        if (sleep != null) {
            if (!sleep.contains(Integer.valueOf(soundRessourceID))) {
                sleep.add(Integer.valueOf(soundRessourceID));
            }
        } else if (sounds.indexOfKey(soundRessourceID) < 0) {
            sounds.put(soundRessourceID, pool.load(MSVApplication.getContext(), soundRessourceID, 1));
        }
    }
    
    /**
     * Returns -1 when asleep or muted by transient focus loss; otherwise loads on demand and plays
     * at full volume, priority 1, no loop, normal rate.
     */
    public synchronized int playSound(int soundRessourceID) {
        int streamID = -1;
        if (sleep == null && !shush) {
            if (sounds.indexOfKey(soundRessourceID) < 0) {
                prepareSound(soundRessourceID);
            }
            streamID = pool.play(sounds.get(soundRessourceID), 1.0f, 1.0f, 1, 0, 1.0f);
        }
        return streamID;
    }
    
    public synchronized void stopSound(int playSoundID) {
        if (pool != null) {
            pool.stop(playSoundID);
        }
    }
    
    public void fadeOutSound(int playSoundID, float fadeTime) {
        //TODO INTERPOLATE SOUND
    }
    
    /**
     * While asleep, it only drops the ID from the pending list; awake, it forgets the mapping and
     * unloads the pool sound.
     */
    public synchronized void releaseSound(int soundRessourceID) {
        if (sleep != null) {
            sleep.remove(Integer.valueOf(soundRessourceID));
        } else {
            int soundID = sounds.get(soundRessourceID);
            sounds.delete(soundRessourceID);
            pool.unload(soundID);
        }
    }
    
    /**
     * An empty array makes Random.nextInt throw IllegalArgumentException.
     */
    public void playRandom(int[] soundRessourceIDs) {
        playSound(soundRessourceIDs[random.nextInt(soundRessourceIDs.length)]);
    }
    
    public synchronized void sleep() {
        if (sleep == null) {
            sleep = new Vector<Integer>();
            
            int i = 0;
            // Moves every loaded resource ID to the pending list by always taking the first key
            // until the map is empty; the pool sound IDs are discarded because releasing the pool
            // frees them.
            while (sounds.size() != 0) {
                i = sounds.keyAt(0);
                sleep.add(Integer.valueOf(i));
                sounds.delete(i);
            }
            
            if (pool != null) {
                pool.release();
                pool = null;
            }
        }
    }
    
    public synchronized void wake() {
        if (pool == null) {
            // At most 5 simultaneous streams on the music stream.
            pool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        }
        if (sleep != null) {
            Vector<Integer> tmp = new Vector<Integer>(sleep);
            // Cleared before reloading so that prepareSound takes its load branch instead of
            // adding the IDs back to the pending list.
            sleep = null;
            for(Integer i:tmp){
                prepareSound(i);
            }
        }
    }
    
    public void playMainValidation() {
        playSound(R.raw.ph_validation);
    }
    
    public void playBackValidation() {
        playSound(R.raw.ph_validation_back);
    }
    
    public void playCheckboxOn() {
        playSound(R.raw.ph_checkbox_on);
    }
    
    public void playCheckboxOff() {
        playSound(R.raw.ph_checkbox_off);
    }
    
    /**
     * Si l'utilisateur fait un appel téléphonique ou que la musique est perturbée, on coupe les sons
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
        // Only a focus gain clears shush; calling wake directly leaves a transient mute in place.
        case AudioManager.AUDIOFOCUS_GAIN:
            shush = false;
            wake();
            break;
        case AudioManager.AUDIOFOCUS_LOSS:
            sleep();
            break;
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
        case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            shush = true;
            break;
        }
    }
    
}
