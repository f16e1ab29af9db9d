// Stand-in for AndroidX's ExploreByTouchHelper as the merged TabAccessibilityHelper (its node
// provider) reaches it: the served class keeps these members private, so only the type and the
// members that copy calls.
package app.ui.accessibility;

import android.view.View;
import android.view.accessibility.AccessibilityManager;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

public abstract class VirtualViewHelper {
    public View host;
    public AccessibilityManager accessibilityManager;
    public int accessibilityFocusedId = Integer.MIN_VALUE;
    public int keyboardFocusedId = Integer.MIN_VALUE;

    public abstract AccessibilityNodeInfoCompat obtainNodeInfo(int virtualViewId);

    public abstract boolean performVirtualAction(int virtualViewId, int action);

    public abstract boolean sendEventForVirtualView(int virtualViewId, int eventType);

    public abstract boolean requestKeyboardFocus(int virtualViewId);

    public abstract boolean clearKeyboardFocus(int virtualViewId);
}
