/*
 * Binds a RecyclerView of recharge packs, where a null list entry becomes a banner image row and
 * every other entry becomes a styled pack card with title, price, info and validity text. Card
 * colours and backgrounds come from AppHelper according to row position, and labels switch to
 * Hindi when the app language code is hi. Tapping either the buy button or the card body runs the
 * same routing: a one-second debounce shared by all rows, an internet check, Branch and Firebase
 * click events, and then a RechargeActivity payment step chosen by user state, pack type and the
 * pack's payment options.
 */
package com.apps.just4laughs.adapter;

import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.RechargeActivity;
import com.apps.just4laughs.models.InfoLabel;
import com.apps.just4laughs.models.PackDesignModel;
import com.apps.just4laughs.models.Packs;
import com.apps.just4laughs.models.PriceLabel;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.bumptech.glide.Glide;

import io.branch.referral.Branch;

import java.util.HashMap;
import java.util.List;

public class RechargePackAdapter extends RecyclerView.Adapter<RechargePackAdapter.ViewHolder> {

    /**
     * Null entries are banner slots rather than packs; onBindViewHolder shows bannerUrl for them
     * instead of a card.
     */
    List<Packs> packsList;
    HashMap<String, String> productPrices;
    Boolean isDistTransaction = false;
    public String bannerUrl = "";
    /**
     * Shared by every row and by both the button and the card listeners, so one accepted tap
     * anywhere blocks all taps for the next second.
     */
    private long mLastClickTime = 0;
    private final Context mContext;
    private final String TAG = "RechargePackAdapter::";

    /**
     * Sets only the context; packsList stays null and the other fields keep their initial values.
     */
    public RechargePackAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public RechargePackAdapter(Context mContext, List<Packs> packsList, Boolean isDistTransaction, String bannerUrl, HashMap<String, String> productPrices) {
        this.mContext = mContext;
        this.packsList = packsList;
        this.productPrices = productPrices;
        this.isDistTransaction = isDistTransaction;
        this.bannerUrl = bannerUrl;
    }

    @Override
    public RechargePackAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated against the parent for layout params but not attached, because RecyclerView
        // attaches the row itself.
        View view = LayoutInflater.from(mContext).inflate(R.layout.recycler_recharge_items, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RechargePackAdapter.ViewHolder viewHolder, final int position) {
        // A null entry marks a banner row. The card container is hidden and the image view shows
        // bannerUrl, with banner_humbnail as its placeholder.
        if (packsList.get(position) == null) {
            DebugLogManager.getInstance().logsForDebugging(TAG, "bannerUrl:::" + bannerUrl);
            Glide.with(MyAppContext.getInstance()).load(bannerUrl).placeholder(R.drawable.banner_humbnail).into(viewHolder.uiIv_container);
            viewHolder.uiRl_container.setVisibility(View.GONE);
            viewHolder.uiIv_container.setVisibility(View.VISIBLE);
            // A recycled row may still hold the purchase listener of the pack it showed before.
            viewHolder.itemView.setOnClickListener(null);
        } else {
            // Visibility is set both ways in each branch because a recycled row may move between
            // banner and card positions.
            viewHolder.uiIv_container.setVisibility(View.GONE);
            viewHolder.uiRl_container.setVisibility(View.VISIBLE);
            // The theme is chosen by row position, not by pack, so reordering the list changes how
            // a pack looks. Its colour code drives the title, price type, price and rounded
            // buy-button colours.
            PackDesignModel packDesignModel = AppHelper.getInstance().getPackTheme(position);
            viewHolder.uiTv_title.setTextColor(packDesignModel.getColorCode());
            viewHolder.uiTv_packPriceType.setTextColor(packDesignModel.getColorCode());
            viewHolder.uiTv_packPrice.setTextColor(packDesignModel.getColorCode());
            viewHolder.uiRl_container.setBackgroundResource(packDesignModel.getBackImg());
            viewHolder.uiTv_discount.setBackgroundResource(packDesignModel.getOfferImg());
            viewHolder.uiBtn_buyNow.setBackground(AppHelper.getInstance().setRoundedBackGround(packDesignModel.getColorCode()));

            Packs tempPack = null;
            // Reaching this branch means get(position) returned a non-null entry, so the list is
            // non-null and non-empty and tempPack is always set.
            if (packsList != null && packsList.size() > 0) {
                tempPack = packsList.get(position);
                // The badge shows only when its text is VIP, compared ignoring case. For example,
                // vip is shown as vip, while NEW or an empty badge hides the view.
                if (tempPack.getBadge() != null && !tempPack.getBadge().isEmpty() && tempPack.getBadge().equalsIgnoreCase("VIP")) {
                    viewHolder.uiTv_discount.setVisibility(View.VISIBLE);
                    viewHolder.uiTv_discount.setText(tempPack.getBadge());
                } else {
                    viewHolder.uiTv_discount.setVisibility(View.GONE);
                }
                viewHolder.uiTv_title.setText(tempPack.getName());
                PriceLabel priceLabel = tempPack.getPrice_label();
                String priceLabelEn = priceLabel.getEn();
                // After this block both locals hold the text to display: English by default, or
                // the Hindi label when the language code equals hi ignoring case (for example,
                // code HI shows getHi()).
                String priceLabelHi = priceLabelEn;
                if (AppHelper.getInstance().getAppLanguageCode().equalsIgnoreCase("hi")) {
                    priceLabelHi = priceLabel.getHi();
                    priceLabelEn = priceLabelHi;
                }
                viewHolder.uiTv_packPrice.setText(priceLabelEn);

                // The info label follows the same language rule as the price label.
                InfoLabel infoLabel = tempPack.getInfo_label();
                String infoLabelEn = infoLabel.getEn();
                String infoLabelHi = infoLabelEn;
                if (AppHelper.getInstance().getAppLanguageCode().equalsIgnoreCase("hi")) {
                    infoLabelHi = infoLabel.getHi();
                    infoLabelEn = infoLabelHi;
                }
                viewHolder.uiTv_packPriceType.setText(infoLabelEn);
                viewHolder.uiTv_packValidity.setText(tempPack.getDescription());
            }

            // Copied to a final local so that both click listeners capture this row's pack at bind
            // time.
            final Packs finalTempPack = tempPack;
            viewHolder.uiBtn_buyNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        // Example: after a tap accepted at 5000 ms elapsed, a tap at 5600 ms gives
                        // 600, which is below 1000, so it is dropped. A tap at 6100 ms passes and
                        // becomes the new mark.
                        DebugLogManager.getInstance().logsForDebugging(TAG, "SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime(); // Update the last click time
                    // Without internet nothing is logged or routed; an alert with
                    // no_internet_connection is shown instead.
                    if (AppHelper.getInstance().isInternetOn()) {
                        // Example: a pack named Gold logs Recharge_Buy_Now_Click::Gold to Branch
                        // and Recharge_Buy_Now_Click-Gold to Firebase. Without a name, both get
                        // the bare event name.
                        if (finalTempPack != null && finalTempPack.getName() != null) {
                            Branch.getInstance().userCompletedAction("Recharge_Buy_Now_Click::" + finalTempPack.getName());
                            RechargeActivity.getInstance().mFirebaseAnalytics.logEvent("Recharge_Buy_Now_Click-" + finalTempPack.getName(), null);
                        } else {
                            Branch.getInstance().userCompletedAction("Recharge_Buy_Now_Click");
                            RechargeActivity.getInstance().mFirebaseAnalytics.logEvent("Recharge_Buy_Now_Click", null);
                        }

                        // Guests get only a bottom sheet, and only when the pack has exactly one
                        // option among cashfree, googlepay or gopay. Any other option count or
                        // name leaves the tap with no payment step.
                        if (AppHelper.getInstance().getUserState().equals(AppHelper.User_State.GUEST)) {
                            if (finalTempPack.getPaymentOptions().size() == 1) {
                                if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("cashfree")) {
                                    RechargeActivity.getInstance().openBottomSheet(finalTempPack, "cashfree");
                                } else if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("googlepay")) {
                                    RechargeActivity.getInstance().openBottomSheet(finalTempPack, "googlepay");
                                } else if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("gopay")) {
                                    RechargeActivity.getInstance().openBottomSheet(finalTempPack, "gopay");
                                }
                            }
                        } else {
                            // For non-guest users, packs of type pack are routed by option count,
                            // while every other pack type goes straight to verifyBillingList
                            // whatever its options.
                            if (finalTempPack.getPackType().equalsIgnoreCase("pack")) {
                                // More than one option opens the option chooser. Exactly one
                                // starts that provider directly: cashfree requests a transaction
                                // id, googlepay verifies billing and gopay starts the gopay
                                // payment. Zero options or an unknown name does nothing.
                                if (finalTempPack.getPaymentOptions().size() > 1) {

                                    RechargeActivity.getInstance().initBottomPaymentOptions(finalTempPack);

                                } else if (finalTempPack.getPaymentOptions().size() == 1) {//--- here user can get only one option to pay
                                    if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("cashfree")) {
                                        RechargeActivity.getInstance().callRequestTransactionId(finalTempPack, "cashfree");
                                    } else if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("googlepay")) {
                                        RechargeActivity.getInstance().verifyBillingList(packsList.get(position));
                                    } else if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("gopay")) {
                                        RechargeActivity.getInstance().startGopayPayment(packsList.get(position));
                                    }
                                }
                            } else {
                                RechargeActivity.getInstance().verifyBillingList(packsList.get(position));
                            }
                        }
                    } else {
                        // The dialog uses the adapter's context, not the RechargeActivity
                        // singleton.
                        AppHelper.getInstance().showAlertDialog(mContext, mContext.getString(R.string.no_internet_connection));
                    }
                }
            });

            // A tap on the card body repeats the buy-button routing and shares its debounce mark,
            // but here getName() is always appended to the event names.
            viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Preventing multiple clicks, using threshold of 1 second
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        DebugLogManager.getInstance().logsForDebugging(TAG, "SystemClock.elapsedRealtime() - mLastClickTime" + (SystemClock.elapsedRealtime() - mLastClickTime));
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime(); // Update the last click time
                    if (AppHelper.getInstance().isInternetOn()) {
                        Branch.getInstance().userCompletedAction("Recharge_Buy_Now_Click::" + finalTempPack.getName());
                        RechargeActivity.getInstance().mFirebaseAnalytics.logEvent("Recharge_Buy_Now_Click-" + finalTempPack.getName(), null);

                        if (AppHelper.getInstance().getUserState().equals(AppHelper.User_State.GUEST)) {
                            if (finalTempPack.getPaymentOptions().size() == 1) {
                                if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("cashfree")) {
                                    RechargeActivity.getInstance().openBottomSheet(finalTempPack, "cashfree");
                                } else if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("googlepay")) {
                                    RechargeActivity.getInstance().openBottomSheet(finalTempPack, "googlepay");
                                } else if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("gopay")) {
                                    RechargeActivity.getInstance().openBottomSheet(finalTempPack, "gopay");
                                }
                            }
                        } else {
                            if (finalTempPack.getPackType().equalsIgnoreCase("pack")) {
                                if (finalTempPack.getPaymentOptions().size() > 1) {

                                    RechargeActivity.getInstance().initBottomPaymentOptions(finalTempPack);

                                } else if (finalTempPack.getPaymentOptions().size() == 1) {//--- here user can get only one option to pay
                                    if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("cashfree")) {
                                        RechargeActivity.getInstance().callRequestTransactionId(finalTempPack, "cashfree");
                                    } else if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("googlepay")) {
                                        RechargeActivity.getInstance().verifyBillingList(packsList.get(position));
                                    } else if (finalTempPack.getPaymentOptions().get(0).equalsIgnoreCase("gopay")) {
                                        RechargeActivity.getInstance().startGopayPayment(packsList.get(position));
                                    }
                                }
                            } else {
                                RechargeActivity.getInstance().verifyBillingList(packsList.get(position));
                            }
                        }
                    } else {
                        AppHelper.getInstance().showAlertDialog(mContext, mContext.getString(R.string.no_internet_connection));
                    }
                }
            });
        }

    }

    @Override
    public int getItemCount() {
        // Banner rows count as items, since null entries sit in the same list.
        return packsList.size();
    }

    /**
     * Looks up each child view once per inflated row, so every later bind reuses the references
     * instead of searching the row again.
     */
    class ViewHolder extends RecyclerView.ViewHolder {
        TextView uiTv_title, uiTv_packValidity, uiTv_packPriceType, uiTv_packPrice, uiBtn_buyNow, uiTv_discount;

        RelativeLayout uiRl_container;
        ImageView uiIv_container;

        ViewHolder(View itemView) {
            super(itemView);
            uiTv_title = itemView.findViewById(R.id.recycler_rechargeItemsTv_packTitle);
            uiTv_packValidity = itemView.findViewById(R.id.recycler_rechargeItemsTv_packValidity);
            uiTv_packPriceType = itemView.findViewById(R.id.recycler_rechargeItemsTv_priceType);
            uiTv_packPrice = itemView.findViewById(R.id.recycler_rechargeItemsTv_price);
            uiBtn_buyNow = itemView.findViewById(R.id.recycler_rechargeItemsBtn_buyNow);
            uiTv_discount = itemView.findViewById(R.id.recycler_rechargeItemsTv_discount);
            uiRl_container = itemView.findViewById(R.id.recycler_rechargeItemsRelLay_container);
            uiIv_container = itemView.findViewById(R.id.recycler_rechargeItemsImg_container);
        }
    }
}
