// Stand-in for the renamed AndroidX node provider (AccessibilityNodeProviderCompat) that the merged
// TabAccessibilityHelper extends: only the type, its kind, and the members that copy overrides.
package provider;

import android.os.Bundle;

import nodeinfo.NodeInfoWrapper;

public abstract class NodeProvider {
    public final int kind;

    public NodeProvider(int kind) {
        this.kind = kind;
    }

    public abstract NodeInfoWrapper createNodeInfo(int virtualViewId);

    public abstract NodeInfoWrapper findFocus(int focusType);

    public abstract boolean performAction(int virtualViewId, int action, Bundle arguments);
}
