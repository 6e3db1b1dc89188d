/*
 * No accessors: the three fields are read and written only reflectively.
 */
package com.apps.just4laughs.models;

/**
 * The invite texts the server sends; stored as sent.
 */
public class ReferAppMessages {
    private String subject;
    private String message;
    private String url;
}
