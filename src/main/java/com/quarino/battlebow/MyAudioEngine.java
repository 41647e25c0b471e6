package com.quarino.battlebow;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;
import android.os.Build;

import java.io.IOException;
import java.util.HashMap;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCDirector;

/**
 * Plays the sound effects from the assets (SoundFX/*.wav). Each effect plays on a channel group
 * (0 enemy voices, 1 player weapon, 2 hits, 3 events, 4 equipment, 6 rage); a new effect in a
 * group stops the one playing there. The volume is the sound volume setting times the gain.
 */
public class MyAudioEngine {
	private static final String logTag = MyAudioEngine.class.getSimpleName();
	private static MyAudioEngine sharedEngine;

	/** Sound effects need Android 3.0 or later. */
	public boolean isSoundSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;

	private SoundPool pool;
	/** Sound id per asset path, once loading has begun. */
	private final HashMap<String, Integer> soundIds = new HashMap<String, Integer>();
	/** Group and gain of a first play that waits for its sound to load. */
	private final HashMap<Integer, float[]> pendingPlays = new HashMap<Integer, float[]>();
	private final int[] groupStreams = new int[8];

	public static synchronized MyAudioEngine sharedEngine() {
		if (sharedEngine == null)
			sharedEngine = new MyAudioEngine();
		return sharedEngine;
	}

	public void playEffect(String path, int group) {
		playEffect(path, group, 1.0f);
	}

	public void playEffect(String path, int group, float gain) {
		if (pool == null) {
			pool = new SoundPool.Builder().setMaxStreams(groupStreams.length).build();
			pool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				public void onLoadComplete(SoundPool soundPool, int soundId, int status) {
					float[] play = pendingPlays.remove(soundId);
					if (status == 0 && play != null)
						play(soundId, (int) play[0], play[1]);
				}
			});
		}
		Integer soundId = soundIds.get(path);
		if (soundId != null) {
			play(soundId, group, gain);
			return;
		}
		try (AssetFileDescriptor fd = CCDirector.sharedDirector().getActivity().getAssets().openFd(path)) {
			soundId = pool.load(fd, 1);
			soundIds.put(path, soundId);
			pendingPlays.put(soundId, new float[] { group, gain });
		} catch (IOException e) {
			ccMacros.CCLOGWARNING(logTag, "cannot load sound " + path + ": " + e);
		}
	}

	private void play(int soundId, int group, float gain) {
		float volume = ((Number) GameState.sharedInstance().getSettings().get("kSettingSoundVolume")).floatValue() * gain;
		pool.stop(groupStreams[group]);
		groupStreams[group] = pool.play(soundId, volume, volume, 1, 0, 1.0f);
	}

	public void playSuccessSound() {
		playEffect("SoundFX/ButtonPressed.wav", 3);
	}

	public void stopAllSounds() {
		if (pool != null) {
			for (int stream : groupStreams)
				pool.stop(stream);
		}
	}

	/**
	 * Unloads the loaded effects; they load again when next played.
	 */
	public void releaseAllEffects() {
		if (pool != null) {
			for (int soundId : soundIds.values())
				pool.unload(soundId);
		}
		soundIds.clear();
		pendingPlays.clear();
	}

	/**
	 * Pauses the effects and the music while the activity is paused.
	 */
	public void pauseSound() {
		if (pool != null)
			pool.autoPause();
		MyMusicPlayer.sharedPlayer().pause();
	}

	public void resumeSound() {
		if (pool != null)
			pool.autoResume();
		MyMusicPlayer.sharedPlayer().resume();
	}

	/**
	 * Frees the effects and the music when the activity stops; both start anew when played again.
	 */
	public void releaseAllSounds() {
		if (pool != null)
			pool.release();
		pool = null;
		soundIds.clear();
		pendingPlays.clear();
		MyMusicPlayer.sharedPlayer().release();
	}
}
