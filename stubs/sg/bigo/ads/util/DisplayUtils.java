// Stand-in for the Bigo Ads SDK's DisplayUtils: screen width and dp-to-px from the display metrics.
package sg.bigo.ads.util;

import android.content.Context;

public class DisplayUtils {
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
