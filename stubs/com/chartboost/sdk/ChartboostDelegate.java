// Stands in for the Chartboost SDK's delegate interface.
package com.chartboost.sdk;

/**
 * Ad callbacks; the Chartboost stub here calls only the two load-failure ones.
 */
public interface ChartboostDelegate {
	void didCacheInterstitial(String location);

	void didClickInterstitial(String location);

	void didCloseInterstitial(String location);

	void didDismissInterstitial(String location);

	void didFailToLoadInterstitial(String location);

	void didShowInterstitial(String location);

	void didCacheMoreApps();

	void didClickMoreApps();

	void didCloseMoreApps();

	void didDismissMoreApps();

	void didFailToLoadMoreApps();

	void didShowMoreApps();

	boolean shouldDisplayInterstitial(String location);

	boolean shouldRequestInterstitial(String location);

	boolean shouldDisplayLoadingViewForMoreApps();

	boolean shouldDisplayMoreApps();

	boolean shouldRequestInterstitialsInFirstSession();

	boolean shouldRequestMoreApps();
}
