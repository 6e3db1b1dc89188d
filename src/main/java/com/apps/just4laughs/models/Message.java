/*
 * Has only setters; Gson fills type and text from JSON keys of the same names.
 */
package com.apps.just4laughs.models;

/** A message the calling server sends during a call (SIP MESSAGE body). */
public class Message {
    private String type;
    private String text;

    public void setType(String type) {
        this.type = type;
    }

    public void setText(String text) {
        this.text = text;
    }
}
