package com.eldatec.libs.analytics;

import java.util.Map;

/**
 * Stand-in for the maker's analytics module: edits the header of every event sent.
 */
public interface AnalyticsHeaderModifier {

    void editHeader(Map<String, String> headerMap);
}
