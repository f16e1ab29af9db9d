// Stand-in for the unidentified library class whose static weak map of views the merged
// TabAccessibilityHelper reads: only the map.
package view;

import android.view.View;

import java.util.WeakHashMap;

public final class DsdInfo {
    public static WeakHashMap<View, Object> viewMap;
}
