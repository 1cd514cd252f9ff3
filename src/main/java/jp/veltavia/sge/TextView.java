/*
 * Overlays a block of scrollable text on SGE's current view and removes it again. show and hide
 * pass their view work to sge.runOnUiThreadWait. The only state is lay: show_ sets it, hide_
 * clears it, and isShow tests it. As a result, show refuses while an overlay exists and hide
 * refuses while none does.
 */
package jp.veltavia.sge;

import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ScrollView;

public class TextView {
    private SGE         sge;
    private FrameLayout lay;

    public TextView(SGE sge) {
        this.sge = sge;
    }
    private void hide_() {
        sge.getCurrentView().removeView(lay);
        lay = null;
    }

    /**
     * gravity indexes this table: 0 centres, 1 left-aligns and 2 right-aligns. Any other value
     * throws ArrayIndexOutOfBoundsException.
     */
    private static final int[] GRAVITY = {Gravity.CENTER, Gravity.LEFT, Gravity.RIGHT};
    private void show_(String text, int left, int top, int right, int bottom, int gravity, int color, int background_color) {
        Context context = sge.getContext();

        android.widget.TextView tv = new android.widget.TextView(context);
        tv.setText(text);
        tv.setGravity(GRAVITY[gravity]);
        tv.setTextColor(color);
        tv.setBackgroundColor(background_color);

        // The TextView sits inside a ScrollView so that text longer than the area can scroll.
        ScrollView sv = new ScrollView(context);
        sv.addView(tv);

        lay = new FrameLayout(context);
        // Frame padding insets the text from each edge of the current view in pixels; for example,
        // left 20 leaves a 20-pixel strip.
        lay.setPadding(left, top, right, bottom);
        lay.addView(sv);

        sge.getCurrentView().addView(lay);
    }

    public boolean hide() {
        if (!isShow()) {
            return false;
        }
        sge.runOnUiThreadWait(new Runnable() {
            public void run() {
                hide_();
            }
        });
        // True means removal was handed off; false means nothing was shown.
        return true;
    }
    public boolean isShow() {
        return lay != null;
    }
    public boolean show(final String text, final int l, final int t, final int r, final int b, final int gravity, final int color, final int background_color) {
        if (isShow()) {
            return false;
        }
        sge.runOnUiThreadWait(new Runnable() {
            public void run() {
                show_(text, l, t, r, b, gravity, color, background_color);
            }
        });
        return true;
    }
}
