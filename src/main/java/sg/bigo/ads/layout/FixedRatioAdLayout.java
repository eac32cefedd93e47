/*
 * Sizes an ad WebView to the ad's own width and height passed through dpToPx, centred in its
 * FrameLayout parent. When the size is positive, the same converted height is also set as the
 * second view's minimum height. A missing size takes the match-parent fallback and leaves that
 * view untouched.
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

public final class FixedRatioAdLayout extends BaseAdLayout {
    public FixedRatioAdLayout(AdHost adHost, Context context, AdStyleConfig styleConfig) {
        super(adHost, context, styleConfig);
    }

    @Override // sg.bigo.ads.layout.BaseAdLayout
    public final void applyLayout(WebView webView, View view, AdSize adSize) {
        int width = adSize != null ? adSize.width : 0;
        int height = adSize != null ? adSize.height : 0;
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) webView.getLayoutParams();
        // A missing or non-positive size makes the WebView match its parent in both
        // directions.
        if (width <= 0 || height <= 0) {
            layoutParams.width = FrameLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = FrameLayout.LayoutParams.MATCH_PARENT;
            return;
        }
        // Both dimensions go through dpToPx, so the ad size is treated as dp rather than pixels.
        layoutParams.width = DisplayUtils.dpToPx(context, width);
        layoutParams.height = DisplayUtils.dpToPx(context, height);
        layoutParams.gravity = Gravity.CENTER;
        // view is used without a null check, so callers must pass one whenever the size is
        // positive.
        view.setMinimumHeight(DisplayUtils.dpToPx(context, height));
    }
}
