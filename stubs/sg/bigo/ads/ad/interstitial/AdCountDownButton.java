// Stand-in for the Bigo Ads SDK's AdCountDownButton: the count-down close button of an
// interstitial, with its close view and the click-area mode it was given.
package sg.bigo.ads.ad.interstitial;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class AdCountDownButton extends FrameLayout {
    private final View closeView;
    private int btnClickArea;

    public AdCountDownButton(Context context) {
        super(context);
        closeView = new View(context);
        addView(closeView);
    }

    public View getCloseView() { return closeView; }
    public void setBtnClickArea(int mode) { btnClickArea = mode; }
    public int getBtnClickArea() { return btnClickArea; }
}
