// Stand-in for the ad service, which is not part of this app: it only names the ad placements.
package norrovel.com;

public final class AdConfig
{
	public enum Placement
	{
		NONE
	}
}
