// Stand-in for the Bigo Ads SDK's ClickAreaTouchListener: a touch that ends inside the widened
// area clicks the close view; touches inside it are consumed, others pass on.
package sg.bigo.ads.layout;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

public class ClickAreaTouchListener implements View.OnTouchListener {
    private final Rect area;
    private final View closeView;

    public ClickAreaTouchListener(Rect area, View closeView) {
        this.area = area;
        this.closeView = closeView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (!area.contains((int) event.getX(), (int) event.getY())) return false;
        if (event.getAction() == MotionEvent.ACTION_UP) closeView.performClick();
        return true;
    }
}
