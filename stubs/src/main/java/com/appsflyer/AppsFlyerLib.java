// Stand-in for AppsFlyer's AppsFlyerLib (an attribution service that is not rebuilt here).
// Events are recorded in memory, in the order they are sent, as {name, value}.
package com.appsflyer;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppsFlyerLib {

    public static final List<String[]> events =
            Collections.synchronizedList(new ArrayList<String[]>());

    public static void sendTrackingWithEvent(Context context, String eventName, String eventValue) {
        events.add(new String[] {eventName, eventValue});
    }
}
