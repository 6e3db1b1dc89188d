/*
 * An immutable card theme built by AppHelper.getPackTheme: colorCode is a resolved color value,
 * while backImg and offerImg are drawable resource ids.
 */
package com.apps.just4laughs.models;

public class PackDesignModel {
    private final int colorCode;
    private final int backImg;
    private final int offerImg;

    public PackDesignModel(int colorCode, int backImg, int offerImg) {
        this.colorCode = colorCode;
        this.backImg = backImg;
        this.offerImg = offerImg;
    }

    public int getColorCode() {
        return colorCode;
    }

    public int getBackImg() {
        return backImg;
    }

    public int getOfferImg() {
        return offerImg;
    }
}
