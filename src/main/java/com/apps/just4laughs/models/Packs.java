/*
 * A purchasable pack filled from JSON keys that match its field names. Its price and info labels
 * each carry English and Hindi text.
 */
package com.apps.just4laughs.models;

import java.util.List;

public class Packs {
    private String pack_id;
    private String name;
    private String in_app_product_id;
    private String packType;
    /**
     * paymentOptions is the list read from JSON; paymentOption holds one choice, set through
     * setPaymentOption.
     */
    private List<String> paymentOptions;
    private String paymentOption;
    private String badge;
    private String description;
    private PriceLabel price_label;
    private InfoLabel info_label;

    public String getPack_id() {
        return pack_id;
    }

    /**
     * The pack id and the type have setters, so code can also fill or change them after parsing.
     */
    public void setPack_id(String pack_id) {
        this.pack_id = pack_id;
    }

    public String getName() {
        return name;
    }

    public String getIn_app_product_id() {
        return in_app_product_id;
    }

    public String getPackType() {
        return packType;
    }

    public void setPackType(String packType) {
        this.packType = packType;
    }

    public List<String> getPaymentOptions() {
        return paymentOptions;
    }

    public void setPaymentOption(String paymentOption) {
        this.paymentOption = paymentOption;
    }

    public String getBadge() {
        return badge;
    }

    public String getDescription() {
        return description;
    }

    public PriceLabel getPrice_label() {
        return price_label;
    }

    public InfoLabel getInfo_label() {
        return info_label;
    }
}
