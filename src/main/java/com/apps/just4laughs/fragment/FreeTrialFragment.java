/*
 * Shows the free trial pack in the shared offer layout, using ImpulseFragment.showPack to fill it,
 * and sends buy taps to HomeActivity's recharge screen. Whether skip appears is kept in the
 * arguments Bundle, which the fragment framework restores, so the choice survives recreation
 * through the empty constructor.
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
import com.apps.just4laughs.utils.AppSharedPrefs;

/**
 * Free trial offer over home: the stored free trial pack with a buy control that opens the
 * recharge screen. Skip is shown only when the offer allows it.
 */
public class FreeTrialFragment extends Fragment {

    private static final String ARG_SKIP_ALLOWED = "skipAllowed";

    public FreeTrialFragment() {
    }

    public FreeTrialFragment(boolean skipAllowed) {
        Bundle args = new Bundle();
        args.putBoolean(ARG_SKIP_ALLOWED, skipAllowed);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offer, container, false);
        // The pack is read from AppSharedPrefs each time the view is made.
        ImpulseFragment.showPack(view, AppSharedPrefs.getInstance().getFreeTrialPack());
        view.findViewById(R.id.fragment_offerBtn_action).setOnClickListener(v ->
                ((HomeActivity) requireActivity()).openRechargeScreen(false));
        TextView uiTv_skip = view.findViewById(R.id.fragment_offerTv_close);
        // Missing arguments, as after the no-argument constructor, hide skip just as a false flag
        // does.
        if (getArguments() != null && getArguments().getBoolean(ARG_SKIP_ALLOWED)) {
            uiTv_skip.setText(R.string.skip);
            // Skip asks HomeActivity to remove this offer; the host must be a HomeActivity or the
            // cast throws.
            uiTv_skip.setOnClickListener(v -> ((HomeActivity) requireActivity()).removeFreeTrialFragment());
        } else {
            uiTv_skip.setVisibility(View.GONE);
        }
        return view;
    }
}
