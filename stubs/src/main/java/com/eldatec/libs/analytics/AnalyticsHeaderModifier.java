package com.eldatec.libs.analytics;

import java.util.Map;

/** Stand-in for the maker's analytics module: edits the header of each event. */
public interface AnalyticsHeaderModifier {

    void editHeader(Map<String, String> headerMap);
}
