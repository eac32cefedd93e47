// Stand-in for the Bigo Ads SDK's AdHost: the ad that owns a layout.
package sg.bigo.ads.core;

public interface AdHost {
}
