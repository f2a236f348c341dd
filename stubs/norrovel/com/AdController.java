// Stand-in for the ad service, which is not part of this app: it loads no ads.
package norrovel.com;

public final class AdController {
	public static void load() {
	}
}
