/*
 * Handles Tapjoy SDK callbacks for currency and banner ads, and applies them to the game through
 * GameState and the purchase HUD. Award, spend and balance-update results pass the point count to
 * setJewels and dismiss the HUD. Failure callbacks mark Tapjoy unreachable, and a balance update
 * marks it reachable again. A banner arrives through a(View), is resized to the main layout's
 * width and anchored at the bottom; all view changes are posted with runOnUiThread. pointsAwarded
 * links the award callbacks to the next balance update, and adVisible carries the requested
 * visibility over to banners that arrive later.
 */
package com.quarino.battlebow.ads;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.google.analytics.tracking.android.EasyTracker;
import com.quarino.battlebow.GameState;
import com.quarino.battlebow.R;
import com.quarino.battlebow.extensions.NSString;
import com.quarino.battlebow.iap.InAppPurchaseManager;
import com.tapjoy.ab;
import com.tapjoy.am;
import com.tapjoy.an;
import com.tapjoy.at;
import com.tapjoy.h;
import com.tapjoy.z;

import org.cocos2d.actions.CCScheduler;
import org.cocos2d.config.ccMacros;
import org.cocos2d.nodes.CCDirector;

public class MyTapjoyDelegate implements ab, am, an, at, h, z
{
	
	private static final String TAG = MyTapjoyDelegate.class.getSimpleName();
	/**
	 * Built eagerly at class load; the synchronized null check in getSharedDelegate creates a new
	 * instance only if this field is null.
	 */
	private static MyTapjoyDelegate sharedDelegate = new MyTapjoyDelegate();
    public static MyTapjoyDelegate getSharedDelegate() 
    {
        synchronized (MyTapjoyDelegate.class) 
        {
            if (MyTapjoyDelegate.sharedDelegate == null) {
                MyTapjoyDelegate.sharedDelegate = new MyTapjoyDelegate();
            }
            return MyTapjoyDelegate.sharedDelegate;
        }
    } 
	
	/**
	 * Set by a(String, int) and b(int); cleared only in c(String, int), when a gain message is
	 * produced.
	 */
	private boolean pointsAwarded;
	/**
	 * The last visibility passed to setAdVisible, applied again to each newly attached banner.
	 */
	boolean adVisible = false;
	/**
	 * The banner currently attached to layout_main, or null when none is attached.
	 */
	View bannerView = null;
	
	/**
	 * Touches the view hierarchy, so it is called only from runnables on the UI thread; the field
	 * is cleared even when nothing was attached.
	 */
	final void removeBannerView()
	{
		RelativeLayout layout = CCDirector.sharedDirector()
				.getActivity().findViewById(R.id.layout_main);
		
		if (bannerView != null) layout.removeView(bannerView);
		
		bannerView = null;		
	}
	
	public void removeBannerOnUiThread()
	{
		// Any exception raised while posting the runnable, for example when the director has no
		// activity, is swallowed, and nothing is removed.
		try
		{
			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					removeBannerView();
				}
			});	
		}
		catch(Exception e)
		{
			// Ensurer against death by exception..
		}
	}

	@Override
	public void a(int value) 
	{ 
		// No func body necessary
	}

	@Override
	public void a(final View view) 
	{
		try
		{
			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					RelativeLayout layout = CCDirector.sharedDirector()
							.getActivity().findViewById(R.id.layout_main);
					
					// Any earlier banner is detached first, so at most one banner sits in the
					// layout.
					if (null != bannerView)
					{
						removeBannerView();											
					}
					
					int layoutWidth = layout.getMeasuredWidth();					
					bannerView = fitWebViewToWidth(view, layoutWidth);
					layout.addView(bannerView);
					
					// Reapplies the stored visibility, so a banner that arrives while ads are
					// hidden becomes GONE; setAdVisible posts this as another UI-thread runnable.
					MyTapjoyDelegate.this.setAdVisible(adVisible);
				}
			});		
		}
		catch(Exception e)
		{
			// Ensurer against death by exception..
		}	
	}

	@Override
	public void a(String message) 
	{ 
		// No func body necessary
	}

	@Override
	public void a(String message, int points) 
	{
		pointsAwarded = true;
		
		// The callback's point value is handed to setJewels unchanged, not added to the current
		// count.
		GameState.sharedInstance().setJewels(points);
		ccMacros.CCLOGWARNING(TAG, "TapPoints awarded: " + points + message);
		InAppPurchaseManager.getInstance().dismissHUD(0);
	}

	@Override
	public void b() 
	{
	}

	@Override
	public void b(int points) 
	{
		// Only flags the award; the jewel count is left for the next balance update.
		pointsAwarded = true;
		ccMacros.CCLOGWARNING(TAG, "TapPoints earned: " + points);
	}

	@Override
	public void b(String message) 
	{
		// Marks Tapjoy unreachable and closes the HUD so the player is not left waiting.
		GameState.sharedInstance().setTapjoyIsReachable(false);
		ccMacros.CCLOGWARNING(TAG, "getAwardPointsResponseFailed");	
		InAppPurchaseManager.getInstance().dismissHUD(0);
	}

	@Override
	public void b(String message, int points)
	{
		GameState.sharedInstance().setJewels(points);
		ccMacros.CCLOGWARNING(TAG, "TapPoints spent: " + points + message);
		
		// The tracker's context is set to the director's activity before the spend is sent as a
		// "sapphires" event whose value is the point count.
		EasyTracker.getInstance().setContext(CCDirector.sharedDirector().getActivity());
		EasyTracker.getTracker().sendEvent("sapphires", 
				"tappoints_spent", 
				"sapphires", (long) points 
				);
		
		InAppPurchaseManager.getInstance().dismissHUD(0);
		// Schedules GameState's provideContentForCurrency selector with a 0.1 s interval and
		// paused set to false.
		CCScheduler.sharedScheduler().schedule("provideContentForCurrency", GameState.sharedInstance(), .1f, false);
	}

	@Override
	public void c()
	{
	}
	
	@Override
	public void c(String message)
	{
		ccMacros.CCLOGWARNING(TAG, "getSpendPointsResponseFailed");
		GameState.sharedInstance().setTapjoyIsReachable(false);
		GameState.sharedInstance().showAlert("Could Not Spend Sapphires!", "Please make sure you are online and try again.");		
		InAppPurchaseManager.getInstance().dismissHUD(0);
	}

	@Override
	public void c(String message, int points)
	{
		InAppPurchaseManager.getInstance().dismissHUD(0);
		// A successful balance update is the callback that marks Tapjoy reachable again.
		GameState.sharedInstance().setTapjoyIsReachable(true);
		String pointsText = NSString.stringWithFormat("Tap Points: %d", points);	
		
		ccMacros.CCLOGWARNING(TAG, "getUpdatePoints: " + message + " , " + pointsText);
		// store the new jewel count; if it grew after an award while in scene 0, tell the user they received points
		double currentCount = GameState.sharedInstance().getJewels();
		GameState.sharedInstance().setJewels(points);
		// The new count is read back after setJewels, so the comparison uses whatever GameState
		// stored.
		if(GameState.sharedInstance().getJewels() > currentCount && pointsAwarded == true && GameState.sharedInstance().getCurrentGameScene() == 0)
		{
			pointsAwarded = false;
			
			// With 10 jewels before and points of 15, the award is 5 and lastMessage becomes "5
			// Sapphires received!"; clearing pointsAwarded keeps a later update without a new
			// award from repeating it.
			int adWallAward = (int)(GameState.sharedInstance().getJewels() - currentCount);
			ccMacros.CCLOGWARNING(TAG,"Content was provided by Tapjoy! Thank you!");
			GameState.sharedInstance().lastMessage = NSString.stringWithFormat("%d %s received!", adWallAward, "Sapphires"); 
		}
	}

	@Override
	public void d(String message)
	{
		ccMacros.CCLOGWARNING(TAG, "Tapjoy spend or award FAILED:" + message);
		// A spend or award failure marks Tapjoy unreachable and closes the HUD.
		GameState.sharedInstance().setTapjoyIsReachable(false);
		InAppPurchaseManager.getInstance().dismissHUD(0);
	}
	
	public void getFullScreenAdResponse()
	{
	}
	
	/**
	 * adVisible changes only when the runnable runs on the UI thread; with no banner attached, the
	 * value is simply stored for a(View).
	 */
	public void setAdVisible(final boolean visible)
	{
		try
		{
			CCDirector.sharedDirector().getActivity().runOnUiThread(new Runnable() 
			{
				public void run() 
				{
					int visibility = visible ? View.VISIBLE : View.GONE;
					if (bannerView != null) bannerView.setVisibility(visibility);
					adVisible = visible;
				}
			});							
		}
		catch(Exception e)
		{
			// Ensurer against death by exception..
		}
	}
	
	/**
	 * Reads the view's existing layout params, so they must already be set. Only the wider branch
	 * casts to WebView. A 640×100 view fitted into 480 gets ratio 0.75, initial scale 75 and
	 * params of 480×75. A narrower view fills the parent's width with wrapped height. Both
	 * branches anchor the view bottom-centre.
	 */
	public static View fitWebViewToWidth(View webView, int adWidth)
    {
		int width = webView.getLayoutParams().width;
        int height = webView.getLayoutParams().height;    
        RelativeLayout.LayoutParams lp;
        
        if(width > adWidth)
        {
        	double ratio = (double)adWidth / width;
        	double scalePercent = ratio * 100.0;
        	// The cast truncates, so a ratio of 0.7499 gives a scale of 74, not 75.
        	int initialScale = (int) scalePercent;        	
        	
        	((WebView) webView).getSettings().setSupportZoom(true);
        	((WebView) webView).setPadding(0, 0, 0, 0);
        	((WebView) webView).setVerticalScrollBarEnabled(false);
        	((WebView) webView).setHorizontalScrollBarEnabled(false);
        	((WebView) webView).setInitialScale(initialScale);
        	
        	lp = new RelativeLayout.LayoutParams(adWidth, adWidth * height / width);
        	lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        	lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        	webView.setLayoutParams(lp);
        }
        else
        {
        	lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        	lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
        	lp.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        	webView.setLayoutParams(lp);
        }
        
        return webView;
    }
	
}
