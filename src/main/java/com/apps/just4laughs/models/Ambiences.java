/*
 * A background sound entry with no setters, filled reflectively from keys spelled like its fields,
 * such as image_url and audioUrl; AppHelper keeps the selected one.
 */
package com.apps.just4laughs.models;

public class Ambiences {
    private String name;
    private String image_url;
    private String audioUrl;
    private String short_code;
    private String code;

    public String getName() {
        return name;
    }

    public String getImage_url() {
        return image_url;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public String getShort_code() {
        return short_code;
    }

    public String getCode() {
        return code;
    }
}
