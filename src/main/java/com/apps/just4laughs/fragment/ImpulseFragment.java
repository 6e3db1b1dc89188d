/*
 * Shows the impulse pack over HomeActivity in the shared offer layout. Also provides showPack,
 * which the free trial offer uses to fill the same layout from a pack stored as JSON. Buy opens
 * the recharge screen and close asks HomeActivity to remove this offer, so the host must be a
 * HomeActivity.
 */
package com.apps.just4laughs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.models.Packs;
import com.apps.just4laughs.models.PriceLabel;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.google.gson.Gson;

/**
 * Impulse offer over home: the stored impulse pack with a buy control that opens the recharge
 * screen and a close control.
 */
public class ImpulseFragment extends Fragment {

    private static final String TAG = "ImpulseFragment::";

    public ImpulseFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer, container, false);
        // The pack is read from AppSharedPrefs each time the view is made, so a newly stored pack
        // shows on the next open.
        showPack(view, AppSharedPrefs.getInstance().getImpulsePack());
        view.findViewById(R.id.fragment_offerBtn_action).setOnClickListener(v ->
                ((HomeActivity) requireActivity()).openRechargeScreen(false));
        view.findViewById(R.id.fragment_offerTv_close).setOnClickListener(v ->
                ((HomeActivity) requireActivity()).removeImpulseFragment());
        return view;
    }

    /**
     * Shows a stored pack's name, price label (Hindi when the app language is hi) and description.
     */
    static void showPack(View view, String packJson) {
        DebugLogManager.getInstance().logsForDebugging(TAG, "pack::" + packJson);
        // Gson returns null for null or empty input; the method then returns early and every view
        // keeps the layout's text.
        Packs pack = new Gson().fromJson(packJson, Packs.class);
        if (pack == null) {
            return;
        }
        ((TextView) view.findViewById(R.id.fragment_offerTv_title)).setText(pack.getName());
        PriceLabel priceLabel = pack.getPrice_label();
        // Without a price label the price view keeps the layout's text. Otherwise only hi picks
        // the Hindi label; every other language, bn included, gets English.
        if (priceLabel != null) {
            boolean hindi = AppHelper.getInstance().getAppLanguageCode().equalsIgnoreCase("hi");
            ((TextView) view.findViewById(R.id.fragment_offerTv_price)).setText(hindi ? priceLabel.getHi() : priceLabel.getEn());
        }
        ((TextView) view.findViewById(R.id.fragment_offerTv_description)).setText(pack.getDescription());
    }
}
