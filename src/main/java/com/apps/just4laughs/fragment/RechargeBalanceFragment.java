/*
 * Shows the stored low-balance alert in the shared offer layout and works over either
 * RechargeActivity or HomeActivity. Each button checks the host type when tapped, not when the
 * view is made. Over HomeActivity, recharge opens the recharge screen and close asks HomeActivity
 * to remove the alert.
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
import com.apps.just4laughs.activities.RechargeActivity;
import com.apps.just4laughs.models.RechargeBalanceAlert;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.google.gson.Gson;

/**
 * Low balance alert over home or the recharge screen: the stored alert's title and message, a
 * recharge control and a close control. On the recharge screen, recharge just closes the alert.
 */
public class RechargeBalanceFragment extends Fragment {

    public RechargeBalanceFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer, container, false);
        // The alert is parsed from AppSharedPrefs each time. With nothing stored, Gson gives null
        // and the title and description keep the layout's text.
        RechargeBalanceAlert alert = new Gson().fromJson(AppSharedPrefs.getInstance().getRechargeAlert(), RechargeBalanceAlert.class);
        if (alert != null) {
            ((TextView) view.findViewById(R.id.fragment_offerTv_title)).setText(alert.getTitle());
            ((TextView) view.findViewById(R.id.fragment_offerTv_description)).setText(alert.getMessage());
        }
        // Alerts carry no price, so the shared layout's price view is hidden.
        view.findViewById(R.id.fragment_offerTv_price).setVisibility(View.GONE);
        TextView uiBtn_recharge = view.findViewById(R.id.fragment_offerBtn_action);
        uiBtn_recharge.setText(R.string.recharge);
        uiBtn_recharge.setOnClickListener(v -> {
            // Any host that is not a RechargeActivity is cast to HomeActivity, so the fragment
            // only works over those two activities.
            if (requireActivity() instanceof RechargeActivity) {
                ((RechargeActivity) requireActivity()).removeRechargeFragment();
            } else {
                ((HomeActivity) requireActivity()).openRechargeScreen(false);
            }
        });
        view.findViewById(R.id.fragment_offerTv_close).setOnClickListener(v -> {
            if (requireActivity() instanceof RechargeActivity) {
                ((RechargeActivity) requireActivity()).removeRechargeFragment();
            } else {
                ((HomeActivity) requireActivity()).removeRechargeFragment();
            }
        });
        return view;
    }
}
