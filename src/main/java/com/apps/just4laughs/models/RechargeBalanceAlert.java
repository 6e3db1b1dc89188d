/*
 * The title and message of an alert, read-only and filled reflectively.
 */
package com.apps.just4laughs.models;

public class RechargeBalanceAlert {
    private String title;
    private String message;

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }
}
