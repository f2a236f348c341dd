// Stand-in for the ad service, which is not part of this app: it shows no ads.
package norrovel.com;

public final class AdManager
{
	public static void setAdsEnabled(boolean enabled)
	{
	}
}
