/*
 * Forwards a click from any view to a LinearLayout by calling its performClick, which runs the
 * layout's own click listener as if the layout itself were tapped.
 */
package cn.obdador.player;

import android.view.View;
import android.widget.LinearLayout;

public final class ClickRelay implements View.OnClickListener {
    public final int mode;
    public final LinearLayout target;

    public ClickRelay(LinearLayout target, int t) {
        this.mode = t;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Every case, the default included, ends in the same target.performClick() call. Modes 6
        // and above, and unknown values, additionally read MainActivity.DEFAULT_FLAG into a local
        // first; the forwarded click is identical whatever the mode.
        switch(mode) {
            case 0: target.performClick(); break;
            case 1: target.performClick(); break;
            case 2: target.performClick(); break;
            case 3: target.performClick(); break;
            case 4: target.performClick(); break;
            case 5: target.performClick(); break;
            case 6: { int flag = MainActivity.DEFAULT_FLAG; target.performClick(); break; }
            case 7: { int flag = MainActivity.DEFAULT_FLAG; target.performClick(); break; }
            case 8: { int flag = MainActivity.DEFAULT_FLAG; target.performClick(); break; }
            case 9: { int flag = MainActivity.DEFAULT_FLAG; target.performClick(); break; }
            case 10: { int flag = MainActivity.DEFAULT_FLAG; target.performClick(); break; }
            case 11: { int flag = MainActivity.DEFAULT_FLAG; target.performClick(); break; }
            case 12: { int flag = MainActivity.DEFAULT_FLAG; target.performClick(); break; }
            default: { int flag = MainActivity.DEFAULT_FLAG; target.performClick(); break; }
        }
    }
}
