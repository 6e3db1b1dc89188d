/*
 * Holds the keys that name screens in analytics events.
 */
package com.apps.just4laughs.events;

public class EventTypeKeys {

    /**
     * Screens reported through openScreen.
     */
    public enum Screens {
        language
    }
}
