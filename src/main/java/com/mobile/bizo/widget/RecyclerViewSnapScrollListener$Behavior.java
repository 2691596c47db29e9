/*
 * Enum of two constants choosing between scroll-triggered and idle-state-triggered behaviour.
 */
package com.mobile.bizo.widget;

public enum RecyclerViewSnapScrollListener$Behavior {
    NOTIFY_ON_SCROLL,
    NOTIFY_ON_SCROLL_STATE_IDLE
}
