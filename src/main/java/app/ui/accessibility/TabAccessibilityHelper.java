/*
 * Accessibility node provider for virtual children of a host view. It delegates node building,
 * keyboard focus and custom actions to VirtualViewHelper. Accessibility focus is tracked in the
 * helper's accessibilityFocusedId, where Integer.MIN_VALUE means nothing is focused, and each
 * change invalidates the host and sends an event.
 */
package app.ui.accessibility;

import android.os.Bundle;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.accessibility.AccessibilityNodeInfo;

import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;
import androidx.core.view.accessibility.AccessibilityNodeProviderCompat;

public final class TabAccessibilityHelper extends AccessibilityNodeProviderCompat {

    public final VirtualViewHelper helper;

    public TabAccessibilityHelper(VirtualViewHelper helper) {
        this.helper = helper;
    }

    @Override
    public final AccessibilityNodeInfoCompat createAccessibilityNodeInfo(int virtualViewId) {
        // obtain copies the helper's node, so the caller gets its own instance to recycle.
        return AccessibilityNodeInfoCompat.wrap(AccessibilityNodeInfo.obtain(this.helper.obtainNodeInfo(virtualViewId).unwrap()));
    }

    @Override
    public final AccessibilityNodeInfoCompat findFocus(int focusType) {
        VirtualViewHelper viewHelper = this.helper;
        // Any focus type other than accessibility reads the keyboard focus id.
        int focusedId = focusType == AccessibilityNodeInfoCompat.FOCUS_ACCESSIBILITY ? viewHelper.accessibilityFocusedId : viewHelper.keyboardFocusedId;
        if (focusedId == Integer.MIN_VALUE) {
            return null;
        }
        return createAccessibilityNodeInfo(focusedId);
    }

    @Override
    public final boolean performAction(int virtualViewId, int action, Bundle bundle) {
        VirtualViewHelper viewHelper = this.helper;
        View view = viewHelper.host;
        // HOST_VIEW_ID addresses the host view itself, so its own handler runs the action.
        if (virtualViewId == HOST_VIEW_ID) {
            return view.performAccessibilityAction(action, bundle);
        }
        // ACTION_FOCUS and ACTION_CLEAR_FOCUS go to the helper's keyboard focus methods, and
        // unlisted actions go to performVirtualAction.
        if (action != AccessibilityNodeInfoCompat.ACTION_FOCUS) {
            if (action != AccessibilityNodeInfoCompat.ACTION_CLEAR_FOCUS) {
                if (action != AccessibilityNodeInfoCompat.ACTION_ACCESSIBILITY_FOCUS) {
                    if (action != AccessibilityNodeInfoCompat.ACTION_CLEAR_ACCESSIBILITY_FOCUS) {
                        return viewHelper.performVirtualAction(virtualViewId, action);
                    }
                    // Clearing succeeds only for the view that holds accessibility focus.
                    if (viewHelper.accessibilityFocusedId != virtualViewId) {
                        return false;
                    }
                    viewHelper.accessibilityFocusedId = Integer.MIN_VALUE;
                    view.invalidate();
                    viewHelper.sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                    return true;
                }
                AccessibilityManager accessibilityManager = viewHelper.accessibilityManager;
                // Accessibility focus is granted only while touch exploration is on.
                if (!accessibilityManager.isEnabled() || !accessibilityManager.isTouchExplorationEnabled()) {
                    return false;
                }
                int focusedId = viewHelper.accessibilityFocusedId;
                // Refocusing the current view returns false and sends no event.
                if (focusedId == virtualViewId) {
                    return false;
                }
                // The old holder is cleared first, so moving focus from view 2 to view 5 sends
                // cleared for 2 before focused for 5.
                if (focusedId != Integer.MIN_VALUE) {
                    viewHelper.accessibilityFocusedId = Integer.MIN_VALUE;
                    view.invalidate();
                    viewHelper.sendEventForVirtualView(focusedId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUS_CLEARED);
                }
                viewHelper.accessibilityFocusedId = virtualViewId;
                view.invalidate();
                viewHelper.sendEventForVirtualView(virtualViewId, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
                return true;
            }
            return viewHelper.clearKeyboardFocus(virtualViewId);
        }
        return viewHelper.requestKeyboardFocus(virtualViewId);
    }
}
