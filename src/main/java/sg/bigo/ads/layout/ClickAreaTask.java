/*
 * Runnable that applies the configured click-area mode to an ad's countdown button when it runs.
 * Modes 1 and 2 are passed straight to setBtnClickArea. Mode 3 widens the button's hit rect and
 * installs a touch listener on touchView aimed at the close view. Any other mode does nothing.
 */
package sg.bigo.ads.layout;

import android.graphics.Rect;
import android.view.View;

import sg.bigo.ads.ad.interstitial.AdCountDownButton;

public final class ClickAreaTask implements Runnable {
    public final BaseAdLayout owner;

    public final AdCountDownButton countDownButton;

    public final View touchView;

    public ClickAreaTask(BaseAdLayout baseAdLayout, AdCountDownButton adCountDownButton, View view) {
        this.owner = baseAdLayout;
        this.countDownButton = adCountDownButton;
        this.touchView = view;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // owner.config is read when the task runs, not when it is constructed.
        int mode = owner.config.clickAreaMode;
        if (mode != 1 && mode != 2) {
            if (mode != 3) {
                return;
            }
            // Enlarge the button's hit rect by half its size on each side and route touches to the close view
            Rect rect = new Rect();
            // getHitRect fills the rect in the button's parent coordinates, using its laid-out
            // size.
            countDownButton.getHitRect(rect);
            int width = rect.width();
            int height = rect.height();
            // Negative insets grow the rect. A 40 x 20 button gains 20 px on the left and right
            // and 10 px on the top and bottom, giving 80 x 40.
            rect.inset(-(width / 2), -(height / 2));
            View closeView = countDownButton.getCloseView();
            if (touchView == null || closeView == null) {
                return;
            }
            touchView.setOnTouchListener(new ClickAreaTouchListener(rect, closeView));
            return;
        }
        countDownButton.setBtnClickArea(mode);
    }
}
