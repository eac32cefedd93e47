/*
 * A RelativeLayout whose children can take a width or height that is a fraction of a base size,
 * with layout params that build RelativeLayout rules from element layout parameters. Before each
 * measure pass, every child with a_2 params whose percent lies strictly between 0 and 1 has that
 * size rewritten from its fixed, match_parent or measured size times the percent. The normal
 * RelativeLayout measure then runs with those sizes. a_2.a(Context, ElementLayoutParams, List)
 * sets the percents, margins and rules: it binds each side to a named sibling view or to the
 * parent, or centers the element. It then turns a pair of opposite parent bindings into centering.
 */
package io.bidmachine.rendering.internal.view;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import io.bidmachine.rendering.internal.b_2;
import io.bidmachine.rendering.model.ElementLayoutParams;
import io.bidmachine.rendering.model.SideBindParams;
import io.bidmachine.rendering.model.SideType;

import java.util.List;

public class e_2 extends RelativeLayout {

    public e_2(Context context) {
        super(context);
    }

    private void applyPercentSize(int parentWidth, int parentHeight, View child, a_2 lp) {
        // A percent of 0 or less, or of 1 or more, leaves that side as it is, so the default of 1
        // means full size with no change.
        if (lp.widthPercent > 0 && lp.widthPercent < 1) {
            // The base is the size captured in baseWidth and baseHeight at construction, not the
            // width already rewritten by an earlier pass; a wrap_content child's measured size is
            // read only while its width is still wrap_content, so a rewritten width is not scaled
            // again.
            Integer w = a(lp.baseWidth, parentWidth, lp.width == lp.baseWidth ? child.getMeasuredWidth() : 0, lp.widthPercent);
            if (w != null) {
                lp.width = w;
            }
        }
        if (lp.heightPercent > 0 && lp.heightPercent < 1) {
            Integer h = a(lp.baseHeight, parentHeight, lp.height == lp.baseHeight ? child.getMeasuredHeight() : 0, lp.heightPercent);
            if (h != null) {
                lp.height = h;
            }
        }
    }

    // Scales a fixed size, the parent size (match_parent) or the measured size (wrap_content) by the percent.
    Integer a(int baseSize, int parentSize, int childMeasure, float percent) {
        // Returns null to mean the current size is kept. Example: a fixed 200 at 0.5 gives 100;
        // match_parent in a 1080 px parent with 20 px padding on each side uses 1040 and gives 260
        // at 0.25; any other negative size is left unchanged.
        int base;
        if (baseSize > 0) {
            base = baseSize;
        } else if (baseSize == ViewGroup.LayoutParams.MATCH_PARENT) {
            base = parentSize;
        } else if (baseSize == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // Before the child has been measured its measured size is 0, so wrap_content stays
            // unscaled until a later pass; once rewritten, 0 is passed and it stays as it is.
            if (childMeasure == 0) {
                return null;
            }
            base = childMeasure;
        } else {
            return null;
        }
        // Reached only for match_parent when no space is left after padding.
        if (base == 0) {
            return null;
        }
        return Math.round(base * percent);
    }

    void a(int widthMeasureSpec, int heightMeasureSpec) {
        // Padding is removed, so match_parent percents are taken of the content area.
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ViewGroup.LayoutParams lp = child.getLayoutParams();
            if (lp instanceof a_2) {
                applyPercentSize(parentWidth, parentHeight, child, (a_2) lp);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sizes are rewritten before super.onMeasure so that RelativeLayout measures the children
        // with the scaled values. A rewritten fixed or match_parent size is recomputed from
        // baseWidth and baseHeight, so repeated passes give the same result.
        a(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * baseWidth and baseHeight keep the sizes given at construction; widthPercent and heightPercent
     * are the width and height fractions, 1 by default.
     */
    public static class a_2 extends RelativeLayout.LayoutParams {

        /**
         * Kept from the constructor so that scaling always starts from these sizes; -1 and -2 are
         * the match_parent and wrap_content constants.
         */
        private final int baseWidth;
        private final int baseHeight;
        private float widthPercent = 1f;
        private float heightPercent = 1f;

        public a_2(int w, int h) {
            super(w, h);
            baseWidth = w;
            baseHeight = h;
        }

        public void b(float percent) {
            this.widthPercent = percent;
        }

        public void a(float percent) {
            this.heightPercent = percent;
        }

        /**
         * Returns i() of the first entry whose g().getName() equals name. A null or empty name, or
         * no match, gives null, which makes addSideRule bind to the parent instead.
         */
        private View findElementView(List<b_2> elementViews, String name) {
            if (TextUtils.isEmpty(name)) {
                return null;
            }
            for (b_2 elementView : elementViews) {
                if (elementView.g().getName().equals(name)) {
                    return elementView.i();
                }
            }
            return null;
        }

        private void centerStretchedAxes() {
            // Aligning to both parent edges makes RelativeLayout stretch the view between them and
            // ignore its own size. So when both edges on an axis are bound to the parent and the
            // percent is positive or the size is fixed, the pair is swapped for centering and the
            // computed size is kept. It reads rules that addSideRule adds, so it has to run after
            // them.
            int[] rules = getRules();
            if ((widthPercent > 0 || baseWidth > 0)
                    && rules[RelativeLayout.ALIGN_PARENT_LEFT] == RelativeLayout.TRUE
                    && rules[RelativeLayout.ALIGN_PARENT_RIGHT] == RelativeLayout.TRUE) {
                removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
                removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                addRule(RelativeLayout.CENTER_HORIZONTAL);
            }
            if ((heightPercent > 0 || baseHeight > 0)
                    && rules[RelativeLayout.ALIGN_PARENT_TOP] == RelativeLayout.TRUE
                    && rules[RelativeLayout.ALIGN_PARENT_BOTTOM] == RelativeLayout.TRUE) {
                removeRule(RelativeLayout.ALIGN_PARENT_TOP);
                removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                addRule(RelativeLayout.CENTER_VERTICAL);
            }
        }

        private void addHorizontalRules(SideBindParams leftParams, SideBindParams rightParams, List<b_2> elementViews) {
            addSideRule(leftParams, SideType.Left, ALIGN_LEFT, RIGHT_OF, ALIGN_PARENT_LEFT, elementViews);
            addSideRule(rightParams, SideType.Right, ALIGN_RIGHT, LEFT_OF, ALIGN_PARENT_RIGHT, elementViews);
        }

        private void addSideRule(SideBindParams bp, SideType forSide, int verbForSameSide, int verbForOppositeSide, int fallbackParentRule, List<b_2> elementViews) {
            // A target found by name gets an align rule when bp binds to the same side of it and a
            // beside rule otherwise: a left side bound to the target's left gives ALIGN_LEFT, and
            // bound to its right gives RIGHT_OF. A null bp adds nothing, and an unknown target
            // falls back to the parent edge.
            if (bp == null) {
                return;
            }
            View target = findElementView(elementViews, bp.getTargetName());
            if (target != null) {
                addRule(bp.getTargetSideType() == forSide ? verbForSameSide : verbForOppositeSide, target.getId());
                return;
            }
            addRule(fallbackParentRule);
        }

        private boolean addCenterRule(SideBindParams bp, int centerRule, int oppositeSize) {
            // Adds centerRule only when bp is present and oppositeSize is not negative; returning
            // true tells the caller to skip the side bindings for that axis.
            if (oppositeSize < 0 || bp == null) {
                return false;
            }
            addRule(centerRule);
            return true;
        }

        private void addVerticalRules(SideBindParams topParams, SideBindParams bottomParams, List<b_2> elementViews) {
            addSideRule(topParams, SideType.Top, ALIGN_TOP, BELOW, ALIGN_PARENT_TOP, elementViews);
            addSideRule(bottomParams, SideType.Bottom, ALIGN_BOTTOM, ABOVE, ALIGN_PARENT_BOTTOM, elementViews);
        }

        public void a(Context context, ElementLayoutParams params, List elementViews) {
            // Percents and margins are set first and rules after, and on each axis centering wins
            // over side bindings. centerStretchedAxes runs last because it rewrites rules that the
            // side bindings may have added.
            b(params.getWidthPercent());
            a(params.getHeightPercent());
            setMargins(
                    params.getMarginLeftPx(context),
                    params.getMarginTopPx(context),
                    params.getMarginRightPx(context),
                    params.getMarginBottomPx(context));

            //Y axis-----------------------------------------------------------------------------
            boolean ruleApplied = false;
            SideBindParams topSideBindParams = params.getTopSideBindParams();
            SideBindParams bottomSideBindParams = params.getBottomSideBindParams();
            if (addCenterRule(params.getCenterYSideBindParams(), CENTER_VERTICAL, params.getWidthPx(context))) {
                ruleApplied = true;
            }
            if (!ruleApplied) {
                addVerticalRules(topSideBindParams, bottomSideBindParams, elementViews);
            }

            //X axis-----------------------------------------------------------------------------
            ruleApplied = false;
            SideBindParams leftSideBindParams = params.getLeftSideBindParams();
            SideBindParams rightSideBindParams = params.getRightSideBindParams();
            if (addCenterRule(params.getCenterXSideBindParams(), CENTER_HORIZONTAL, params.getHeightPx(context))) {
                ruleApplied = true;
            }
            if (!ruleApplied) {
                addHorizontalRules(leftSideBindParams, rightSideBindParams, elementViews);
            }

            centerStretchedAxes();
        }
    }
}
