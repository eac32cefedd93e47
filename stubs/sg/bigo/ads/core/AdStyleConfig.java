// Stand-in for the Bigo Ads SDK's AdStyleConfig: the click-area mode a layout applies.
package sg.bigo.ads.core;

public class AdStyleConfig {
    public int clickAreaMode;

    public AdStyleConfig(int clickAreaMode) {
        this.clickAreaMode = clickAreaMode;
    }
}
