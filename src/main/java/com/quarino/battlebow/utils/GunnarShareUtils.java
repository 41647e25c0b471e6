package com.quarino.battlebow.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.quarino.battlebow.GameState;

import org.cocos2d.nodes.CCDirector;

/**
 * Sharing and links through the director's activity, which init keeps.
 */
public class GunnarShareUtils {
	private static Activity activity;

	/**
	 * Runs while GameState is being built, so it must not reach GameState.sharedInstance().
	 */
	public static void init() {
		activity = CCDirector.sharedDirector().getActivity();
	}

	public static void share(String subject, String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		activity.startActivity(Intent.createChooser(intent, subject));
	}

	public static void openUrl(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}

	/**
	 * Asks whether to share the game; called from the game thread, so the dialog is posted to the
	 * UI thread.
	 */
	public static void showSharePrompt() {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(activity).setTitle("Share").setMessage("Tell your friends about this game?")
						.setPositiveButton("Share", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								GameState.sharedInstance().share("I am fighting " + GameState.shareMessage);
							}
						}).setNegativeButton("Not now", null).show();
			}
		});
	}
}
