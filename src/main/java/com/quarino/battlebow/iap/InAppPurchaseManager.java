/*
 * Singleton that handles in-app purchases. It starts a purchase through the Amazon purchasing
 * library after pausing the main activity, and it shows a progress dialog on the UI thread that a
 * scheduler closes four seconds later. provideContent looks up the reward for a product
 * identifier, credits coins or jewels to GameState, saves the game state, and logs the event to
 * Flurry and Google Analytics.
 */
package com.quarino.battlebow.iap;

import android.app.ProgressDialog;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.MainActivity;
import com.quarino.battlebow.ads.FlurryWrapper;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.loadout.coins.CoinsShelfLayer;
import com.quarino.battlebow.loadout.coins.CoinsSubView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.nodes.CCDirector;

public class InAppPurchaseManager {
	private static InAppPurchaseManager instance = new InAppPurchaseManager();
	/**
	 * Raw list of product identifiers; it stays null until loadSkus runs.
	 */
	public  ArrayList skus;
	/**
	 * Set on the UI thread by ShowProgressDialog and read on the UI thread by the runnable in
	 * dismissHUD.
	 */
	ProgressDialog progressDialog = null;
	
	public static InAppPurchaseManager getInstance(){
		return instance;
	}
	
	/**
	 * Sets the activity's paused flag before handing the product id to PurchasingManager; nothing
	 * in this class clears it.
	 */
	public void requestPurchase(String product) {
		((MainActivity) CCDirector.sharedDirector().getActivity()).paused = true;
		PurchasingManager.initiatePurchaseRequest(product);
	}
	
	/**
	 * Posts the dialog to the UI thread and swallows any exception from posting. The four second
	 * dismissal is scheduled either way, so the dialog closes even if no purchase result arrives.
	 */
	public void showHUD(final String dialogTitle, final String dialogMessage ) {
		
		try {
			CCDirector.sharedDirector().getActivity().runOnUiThread (new ShowProgressDialog(this, dialogTitle, dialogMessage));
		} catch (Exception e) {
		}
		// The scheduler calls the method named dismissHUD on this object every 4 seconds, and that
		// method unschedules itself, so it runs once.
		CCScheduler.sharedScheduler().schedule("dismissHUD", this, 4, false);
	}

	public void loadSkus() {
		skus = new ArrayList();
		
		skus.add("com.example.battlebow.CoinPackOne");
		skus.add("com.example.battlebow.CoinPackTwo");
		skus.add("com.example.battlebow.CoinPackThree");
		skus.add("com.example.battlebow.CoinPackFour");
		skus.add("com.example.battlebow.JewelPackOne");
		skus.add("com.example.battlebow.JewelPackTwo");
	}
	
	/**
	 * The reward map holds the amount and currency type as Integers. A type that is neither coins
	 * nor sapphires credits nothing, but the game state is still saved and the event still logged.
	 */
	public void provideContent(String identifier) {
		Map infoMap = CoinsShelfLayer.getRewardForIdentifier(identifier);
		int amount = (Integer) infoMap.get("rewardForIdentifierAmount");
		int type = (Integer) infoMap.get("rewardForIdentifierType");
		if(type == CoinsSubView.COIN_CURRENCY) {
			GameState.sharedInstance().addCoins(amount);
		} else if (type == CoinsSubView.SAPPHIRE_CURRENCY) {
			GameState.sharedInstance().addJewels(amount);
		}
		// Saved right after crediting, so the granted currency persists.
		GameState.sharedInstance().storeGameState();
		Map<String, String> revenueInfo = new HashMap<String, String>();
		revenueInfo.put("Content Provided", NSString.stringWithFormat("Identifier:%s, %d of Type %d", identifier,amount,type));
		FlurryWrapper.logEvent("IAP_provideContent", revenueInfo);
		// The tracker is given the activity as its context before getTracker is used.
		EasyTracker.getInstance().setContext(CCDirector.sharedDirector().getActivity());
		EasyTracker.getTracker().sendEvent("provide_content", identifier, NSString.stringWithFormat("%s",type), (long) amount);
	}
	
	public void registerObserver() {
		// Platform 2 uses the Amazon store
		if (GameState.sharedInstance().getTargetPlatform() == 2) { 
			PurchasingManager.registerObserver(new AmazonInAppObserver(CCDirector.sharedDirector().getActivity()));
		}
	}
	
	public void dismissHUD(float dtSinceLastUpdate) {
		// Unscheduling first stops the repeating timer after a single call.
		CCScheduler.sharedScheduler().unschedule("dismissHUD", this);
		try {
			CCDirector.sharedDirector().getActivity().runOnUiThread (new Runnable() {
				public void run() {
					// The Tapjoy answers dismiss it too, also when no purchase showed it.
					if (progressDialog != null) {
						progressDialog.dismiss();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Static runnable that keeps a manager reference so it can store the new dialog in the
	 * manager's field.
	 */
	static class ShowProgressDialog implements Runnable {
		final InAppPurchaseManager manager;
		private final String dialogTitle;
		private final String dialogMessage;

		ShowProgressDialog(InAppPurchaseManager manager, String title, String message) {
			this.manager = manager;
			dialogTitle = title;
			dialogMessage = message;
		}

		@Override
		public void run() {
			// The final true makes the dialog an indeterminate spinner.
			manager.progressDialog = ProgressDialog.show(CCDirector.sharedDirector().getActivity(), dialogTitle, dialogMessage, true);
		}
	}
}
