package com.calranor.mobilerio.utility;

import android.media.AudioManager;
import android.media.SoundPool;
import android.util.SparseIntArray;

import com.calranor.mobilerio.MSVApplication;

import java.util.Random;
import java.util.Vector;

///-----------------------------------------------------------------------------------------------
/// \brief this class handles sound effect playback using a SoundPool
///-----------------------------------------------------------------------------------------------
public class MSVSoundManager implements AudioManager.OnAudioFocusChangeListener {
	/**
	 * While sleep is non-null, the pool is released and sleep lists the resource ids to reload on
	 * wake. sounds maps resource id to pool sound id.
	 */
	static MSVSoundManager instance 	= null;
	private Vector<Integer> sleep 		= null;
	private SoundPool		pool	  	= null;
	private boolean			shush		= false;
	private SparseIntArray  sounds	  	= new SparseIntArray();
	private Random			random		= new Random(System.currentTimeMillis());

	/**
	 * pool stays null until wake() first runs, so wake must precede prepareSound and playSound.
	 */
	private MSVSoundManager() {

	}

	///-----------------------------------------------------------------------------------------------
	/// \brief singleton getter
	/// \return A MSVSoundManager
	///-----------------------------------------------------------------------------------------------
	static public MSVSoundManager getInstance()
	{
		if (instance == null)
		{
			instance = new MSVSoundManager();
		}
		return instance;
	}

	///-----------------------------------------------------------------------------------------------
	/// \brief prepare a sound to be later played with playSound
	/// \param aId: raw resource id of the sound
	///-----------------------------------------------------------------------------------------------
	public void prepareSound(int aId)
	{
		// While asleep, this only records the id, skipping duplicates.
		if (sleep != null)
		{
			Integer key = aId;
			if (!sleep.contains(key))
			{
				sleep.add(key);
			}
		}
		else if (sounds.indexOfKey(aId) < 0)
		{
			// Loads once per resource id; a repeat call for a loaded id does nothing.
			sounds.put(aId, pool.load(MSVApplication.getContext(), aId, 1));
		}
	}

	///-----------------------------------------------------------------------------------------------
	/// \brief play a sound, this sound will be automatically prepared if needed.
	/// \param aId: raw resource id of the sound
	///-----------------------------------------------------------------------------------------------
	public void playSound(int aId)
	{
		// Silent while asleep or during a transient focus loss.
		if (sleep == null && !shush)
		{
			if (sounds.indexOfKey(aId) < 0)
			{
				prepareSound(aId);
			}
			// Full volume on both channels, priority 1, no loop, normal rate.
			pool.play(sounds.get(aId), 1,1, 1,0,1);
		}
	}

	///-----------------------------------------------------------------------------------------------
	/// \brief release a sound
	/// \param aId: raw resource id of the sound
	///-----------------------------------------------------------------------------------------------
	public void releaseSound(int aId)
	{
		if (sleep != null)
		{
			sleep.remove((Object)aId);
		}
		else
		{
			// The pool unloads by the sound id it returned from load, not by resource id
			int soundId = sounds.get(aId);
			sounds.delete(aId);
			pool.unload(soundId);
		}
	}

	///-----------------------------------------------------------------------------------------------
	/// \brief play one of the sounds in the list at random (might repeat)
	/// \param aIds: An array of raw resource ids
	///-----------------------------------------------------------------------------------------------
	public void playRandom(int[] aIds)
	{
		// aIds must be non-empty, because nextInt(0) throws IllegalArgumentException.
		playSound(aIds[random.nextInt(aIds.length)]);
	}

	///-----------------------------------------------------------------------------------------------
	/// \brief release the sound pool and remember the loaded sounds for wake
	///-----------------------------------------------------------------------------------------------
	public void sleep()
	{
		if (sleep == null)
		{
			sleep = new Vector<Integer>();
			// Moves every loaded resource id into sleep, always taking index 0 until the map is
			// empty.
			while (sounds.size() != 0)
			{
				int key = sounds.keyAt(0);
				sleep.add(key);
				sounds.delete(key);
			}

			if (pool != null)
			{
				pool.release();
				pool = null;
			}
		}
	}

	///-----------------------------------------------------------------------------------------------
	/// \brief load all sounds that need to be reloaded
	///-----------------------------------------------------------------------------------------------
	public void wake()
	{
		if (pool == null)
		{
			pool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		}
		if (sleep != null)
		{
			// Copies sleep and nulls it first, because prepareSound only loads into the pool while
			// sleep is null.
			Vector<Integer> save = new Vector<Integer>(sleep);
			sleep = null;
			for (Integer key : save)
			{
				prepareSound(key.intValue());
			}
		}
	}

	//----------------------------------------------------------------------------------------------
	/// \brief Interface implementation
	//----------------------------------------------------------------------------------------------
	@Override
	public void onAudioFocusChange(int aFocusChange)
	{
		switch (aFocusChange)
		{
		case AudioManager.AUDIOFOCUS_GAIN:
			shush = false;
			wake();
			break;
		// Ducking is treated like a transient loss: sounds are muted but stay loaded.
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			shush = true;
			break;
		// A permanent loss unloads everything; the next AUDIOFOCUS_GAIN reloads it.
		case AudioManager.AUDIOFOCUS_LOSS:
			sleep();
			break;
		default:
			break;
		}
	}
}
