package com.eldatec.libs.analytics;

import android.util.Log;

import java.util.*;

/** Stand-in for the maker's analytics module: each event runs the header modifiers, then is logged. */
public class AnalyticsManager {

    private final List<AnalyticsHeaderModifier> modifiers = new ArrayList<>();

    public void addHeaderModifier(AnalyticsHeaderModifier modifier) {
        modifiers.add(modifier);
    }

    public void sendEvent(String name, Map<String, String> params) {
        Map<String, String> header = new HashMap<>();
        for(AnalyticsHeaderModifier modifier : modifiers) {
            modifier.editHeader(header);
        }
        Log.i("AnalyticsManager", name + " " + header + " " + params);
    }
}
