/*
 * Only code has a getter; name and image_url exist only for reflective serialization.
 */
package com.apps.just4laughs.models;

/**
 * An emoticon of the voice catalogue, kept in the local store as sent.
 */
public class Emoticon {
    private String code;
    private String name;
    private String image_url;

    public String getCode() {
        return code;
    }
}
