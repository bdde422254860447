package cn.obdador.player;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/** Accessibility delegate that reports a button role or marks the node dismissable. */
public final class NodeInfoDelegate extends v.b_2 {
    // 0 = Button class, otherwise dismissable
    public final int mode;

    public NodeInfoDelegate(int mode) { this.mode = mode; }

    /**
     * Base node info is filled in first, so the class name or dismissable flag set afterwards is
     * not overwritten.
     */
    @Override public final void d(View host, w.i_2 info) {
        switch (mode) {
            case 0: {
                android.view.accessibility.AccessibilityNodeInfo node = info.a;
                this.a.onInitializeAccessibilityNodeInfo(host, node);
                node.setClassName("android.widget.Button");
                break;
            }
            // Every mode other than 0 takes this branch.
            default: {
                android.view.accessibility.AccessibilityNodeInfo node = info.a;
                this.a.onInitializeAccessibilityNodeInfo(host, node);
                node.setDismissable(true);
                break;
            }
        }
    }
}
