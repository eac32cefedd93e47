/*
 * Sizes an ad WebView to fill the screen along one axis while keeping the ad's aspect ratio,
 * centred in its FrameLayout parent. Without a positive width and height, the WebView matches its
 * parent in both directions. The WebView's layout params must already be FrameLayout.LayoutParams,
 * because they are cast and edited in place.
 */
package sg.bigo.ads.layout;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import sg.bigo.ads.core.AdHost;
import sg.bigo.ads.core.AdStyleConfig;
import sg.bigo.ads.model.AdSize;
import sg.bigo.ads.util.DisplayUtils;

public final class FitScreenAdLayout extends BaseAdLayout {
    public FitScreenAdLayout(AdHost adHost, Context context, AdStyleConfig styleConfig) {
        super(adHost, context, styleConfig);
    }

    @Override // sg.bigo.ads.layout.BaseAdLayout
    public final void applyLayout(WebView webView, View view, AdSize adSize) {
        // A null size counts as 0 x 0 and takes the match-parent fallback below.
        int width = adSize != null ? adSize.width : 0;
        int height = adSize != null ? adSize.height : 0;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        if (width > 0 && height > 0) {
            int screenWidth = DisplayUtils.getScreenWidth(context);
            int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
            // The float copies avoid integer division in the ratio below.
            float widthF = width;
            float heightF = height;
            // Landscape content fills the width, otherwise it fills the height, keeping the aspect ratio
            if (widthF / heightF > 1.0f) {
                layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
                // Example: a 320 x 50 ad on a 1080 px wide screen gets a height of (50 / 320) *
                // 1080 = 168.75, which the cast truncates to 168.
                layoutParams.height = (int) ((heightF / widthF) * screenWidth);
            } else {
                // Example: a 300 x 600 ad on a 2340 px tall screen gets a width of 0.5 * 2340 =
                // 1170. A square ad also takes this branch, because a ratio of exactly 1 is not
                // above 1.
                layoutParams.width = (int) (widthF / heightF * screenHeight);
                layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            }
            layoutParams.gravity = Gravity.CENTER;
            return;
        }
        // Gravity is left unchanged in this fallback.
        layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
        layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
    }
}
