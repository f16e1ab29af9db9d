// Stand-in for the renamed AndroidX node info wrapper (AccessibilityNodeInfoCompat) that the merged
// TabAccessibilityHelper builds and reads: only the wrapped node.
package nodeinfo;

import android.view.accessibility.AccessibilityNodeInfo;

public final class NodeInfoWrapper {
    public final AccessibilityNodeInfo info;

    public NodeInfoWrapper(AccessibilityNodeInfo info) {
        this.info = info;
    }
}
