package com.apps.just4laughs.models;

/**
 * A pack's info line in English and Hindi; the same shape as its price label.
 */
public class InfoLabel extends PriceLabel {
}
