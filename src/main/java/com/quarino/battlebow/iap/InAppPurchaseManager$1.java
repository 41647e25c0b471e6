package com.quarino.battlebow.iap;

import android.app.ProgressDialog;

import org.cocos2d.nodes.CCDirector;

class InAppPurchaseManager$1 implements Runnable {
	final InAppPurchaseManager manager;
	private final String dialogTitle;
	private final String dialogMessage;
	
	InAppPurchaseManager$1(InAppPurchaseManager manager, String title, String message) {
		this.manager = manager;
		dialogTitle = title;
		dialogMessage = message;
	}
	
	@Override
	public void run() {
		manager.progressDialog = ProgressDialog.show(CCDirector.sharedDirector().getActivity(), dialogTitle, dialogMessage, true);
	}
}
