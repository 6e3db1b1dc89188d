/*
 * One label in two languages: en for English and hi for Hindi.
 */
package com.apps.just4laughs.models;

public class PriceLabel {
    private String en;
    private String hi;

    public String getEn() {
        return en;
    }

    public String getHi() {
        return hi;
    }
}
