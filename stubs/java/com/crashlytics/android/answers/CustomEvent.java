/*
 * Stand-in for the Fabric Answers custom event, which no registry serves: a name and its String and
 * Number attributes.
 */
package com.crashlytics.android.answers;

import java.util.Map;
import java.util.TreeMap;

public class CustomEvent {
    private final String eventName;
    private final Map<String, Object> attributes = new TreeMap<>();

    public CustomEvent(String eventName) {
        this.eventName = eventName;
    }

    public CustomEvent putCustomAttribute(String key, String value) {
        attributes.put(key, value);
        return this;
    }

    public CustomEvent putCustomAttribute(String key, Number value) {
        attributes.put(key, value);
        return this;
    }

    @Override
    public String toString() {
        return eventName + " " + attributes;
    }
}
