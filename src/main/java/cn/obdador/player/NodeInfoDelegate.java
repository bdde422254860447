/*
 * Adjusts what accessibility services learn about a host view. After the default node info is
 * filled in, mode 0 reports the view as an android.widget.Button so it is announced as a button,
 * and any other mode marks the node dismissable.
 */
package cn.obdador.player;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/** Accessibility delegate that reports a button role or marks the node dismissable. */
public final class NodeInfoDelegate extends androidx.core.view.AccessibilityDelegateCompat {
    // 0 = Button class, otherwise dismissable
    public final int mode;

    public NodeInfoDelegate(int mode) { this.mode = mode; }

    @Override public final void onInitializeAccessibilityNodeInfo(View host, androidx.core.view.accessibility.AccessibilityNodeInfoCompat info) {
        switch (mode) {
            case 0: {
                // The superclass call populates the standard fields first; the platform node is
                // then edited directly through unwrap().
                super.onInitializeAccessibilityNodeInfo(host, info);
                android.view.accessibility.AccessibilityNodeInfo node = info.unwrap();
                node.setClassName("android.widget.Button");
                break;
            }
            default: {
                super.onInitializeAccessibilityNodeInfo(host, info);
                android.view.accessibility.AccessibilityNodeInfo node = info.unwrap();
                node.setDismissable(true);
                break;
            }
        }
    }
}
