// Stand-in for the Bigo Ads SDK's AdSize: an ad's width and height in dp.
package sg.bigo.ads.model;

public class AdSize {
    public final int width;
    public final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
