/*
 * Shows VIP passes using the recharge pack rows, passing the list, prices and banner address
 * straight to RechargePackAdapter.
 */
package com.apps.just4laughs.adapter;

import android.content.Context;

import com.apps.just4laughs.models.Packs;

import java.util.HashMap;
import java.util.List;

/**
 * VIP passes: the same rows as the recharge packs. A list starting with null has a banner row.
 */
public class VipPassAdapter extends RechargePackAdapter {

    public VipPassAdapter(Context mContext, List<Packs> packsList, HashMap<String, String> productPrices, String bannerUrl) {
        // The banner flag is true only for a non-empty list whose first entry is null; an empty
        // list gives false without reading index 0.
        super(mContext, packsList, !packsList.isEmpty() && packsList.get(0) == null, bannerUrl, productPrices);
    }
}
