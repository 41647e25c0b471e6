/*
 * Static entry points for Tapjoy. Each method either forwards to the shared MyTapjoyDelegate or
 * passes its argument to the object returned by i.a(). The variants without a notifier supply the
 * shared delegate, so their results arrive in its callbacks.
 */
package com.quarino.battlebow.ads;

import com.quarino.battlebow.MainActivity;
import com.quarino.battlebow.utils.GunnarShareUtils;
import com.tapjoy.ab;
import com.tapjoy.am;
import com.tapjoy.an;
import com.tapjoy.h;
import com.tapjoy.i;
import com.tapjoy.z;

import org.cocos2d.nodes.CCDirector;

public class TapjoyWrapper 
{
	public static void removeBannerAd()
	{
		MyTapjoyDelegate.getSharedDelegate().removeBannerOnUiThread();
	}
	
	public static void requestPlacement(String placement)
	{
		i.a().a(placement);
	}
	
	public static void requestAwardPoints(int points)
	{
		// Supplies the shared delegate as the notifier.
		requestAwardPointsWithNotifier(points, MyTapjoyDelegate.getSharedDelegate());				
	}
	
	public static void requestSpendPointsWithNotifier(int points, an notifier)
	{
		i.a().a(points, notifier);
	}
	
	public static void requestAwardPointsWithNotifier(int points, h notifier)
	{
	   i.a().a(points, notifier);
	}
	
	public static void requestFullScreenAds(am notifier)
	{
		i.a().a(notifier);
	}
	
	public static void requestPointsUpdate(z notifier)
	{ 
		i.a().a(notifier);
	}
	
	public static void showOffers()
	{
		((MainActivity) CCDirector.sharedDirector().getActivity()).paused = true;
		i.a().b();
	}
	
	public static void requestSpendPoints(int points)
	{
		requestSpendPointsWithNotifier(points, MyTapjoyDelegate.getSharedDelegate());				
	}
	
	public static void openDiscoverPage()
	{
		// Opens a fixed discover page through the share utility's openUrl.
		GunnarShareUtils.openUrl("https://www.tapjoy.com/discover"); 		
	}
	
	public static void registerEarnedPointsListener()
	{
		// Registers the shared delegate, whose a(String, int) and b(int) then set pointsAwarded.
		setEarnedPointsNotifier(MyTapjoyDelegate.getSharedDelegate());
	}
	
	public static void requestFullScreenAd()
	{
		requestFullScreenAds(MyTapjoyDelegate.getSharedDelegate());
	}
	
	public static void setAdVisible(boolean visible)
	{
		MyTapjoyDelegate.getSharedDelegate().setAdVisible(visible);
	}
	
	public static void setEarnedPointsNotifier(ab notifier)
	{
		i.a().a(notifier);
	}
}
