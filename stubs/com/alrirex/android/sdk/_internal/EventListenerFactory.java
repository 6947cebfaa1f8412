// Stand-in for the AlriRex SDK's internal HTTP classes, which are not served here; the work is handed on to OkHttp:
// the event listener that each call gets.
package com.alrirex.android.sdk._internal;

import okhttp3.EventListener;

public final class EventListenerFactory {

    public final EventListener listener;

    EventListenerFactory(EventListener listener) {
        this.listener = listener;
    }
}
