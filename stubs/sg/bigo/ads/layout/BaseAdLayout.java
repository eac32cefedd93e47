// Stand-in for the Bigo Ads SDK's BaseAdLayout: what the tree's FixedRatioAdLayout and
// FitScreenAdLayout extend.
package sg.bigo.ads.layout;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

import sg.bigo.ads.core.AdHost;
import sg.bigo.ads.core.AdStyleConfig;
import sg.bigo.ads.model.AdSize;

public abstract class BaseAdLayout {
    public final AdHost host;
    public final Context context;
    public final AdStyleConfig config;

    public BaseAdLayout(AdHost host, Context context, AdStyleConfig config) {
        this.host = host;
        this.context = context;
        this.config = config;
    }

    public abstract void applyLayout(WebView webView, View view, AdSize adSize);
}
