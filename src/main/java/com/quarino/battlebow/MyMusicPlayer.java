package com.quarino.battlebow;

import android.media.MediaPlayer;

import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCDirector;

/**
 * Loops one music track from res/raw at the music volume setting.
 */
public class MyMusicPlayer {
	private static final String logTag = MyMusicPlayer.class.getSimpleName();
	private static MyMusicPlayer sharedPlayer;

	private MediaPlayer player;
	private int currentMusic;

	public static synchronized MyMusicPlayer sharedPlayer() {
		if (sharedPlayer == null)
			sharedPlayer = new MyMusicPlayer();
		return sharedPlayer;
	}

	/**
	 * The track already playing goes on; the music volume setting is read anew on every call. A
	 * track that cannot be created is skipped.
	 */
	public void playMusic(int rawResId) {
		if (player == null || rawResId != currentMusic) {
			release();
			player = MediaPlayer.create(CCDirector.sharedDirector().getActivity(), rawResId);
			if (player == null) {
				ccMacros.CCLOGWARNING(logTag, "cannot play music " + rawResId);
				return;
			}
			player.setLooping(true);
			currentMusic = rawResId;
		}
		float volume = ((Number) GameState.sharedInstance().getSettings().get("kSettingMusicVolume")).floatValue();
		player.setVolume(volume, volume);
		player.start();
	}

	public void pause() {
		if (player != null)
			player.pause();
	}

	public void resume() {
		if (player != null)
			player.start();
	}

	public void release() {
		if (player != null)
			player.release();
		player = null;
	}
}
