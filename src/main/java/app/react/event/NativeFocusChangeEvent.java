/*
 * React Native UI event telling JS that native focus moved to the tab named by tabKey, with the
 * key placed in the event payload.
 */
package app.react.event;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import com.facebook.react.uimanager.events.Event;

public final class NativeFocusChangeEvent extends Event {
    public final String tabKey;

    public NativeFocusChangeEvent(int surfaceId, int viewTag, String tabKey) {
        super(surfaceId, viewTag);
        this.tabKey = tabKey;
    }

    /**
     * Every instance shares key 0, so queued focus events for the same view can merge and deliver
     * only the latest tab.
     */
    @Override // events.BaseEvent
    public final short getCoalescingKey() {
        return (short) 0;
    }

    @Override // events.BaseEvent
    public final WritableMap getEventData() {
        WritableMap map = Arguments.createMap();
        map.putString("tabKey", this.tabKey);
        return map;
    }

    @Override // events.BaseEvent
    public final String getEventName() {
        return "topNativeFocusChange";
    }
}
