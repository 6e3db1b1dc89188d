/*
 * Robolectric tests of the recharge screen: the pack and VIP lists, buying through Google Play
 * billing, Cashfree and GoPay, the guest sign-in sheet, the impulse offer and the error paths.
 * Each test first uses user() to have the server create a user through appInit, storing ids,
 * numbers and payment URLs in AppSharedPrefs as the app does. It then opens RechargeActivity with
 * the intent HomeActivity builds and waits for rows to appear. pressBuy waits out the buy
 * control's one-second guard, and billingTxnId reads BillingClientManager's private txnId to tell
 * when a Play purchase has started.
 */
package com.apps.just4laughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.apps.just4laughs.activities.GoPayWebActivity;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.activities.IntroActivity;
import com.apps.just4laughs.activities.RechargeActivity;
import com.apps.just4laughs.adapter.RechargePackAdapter;
import com.apps.just4laughs.adapter.VipPassAdapter;
import com.apps.just4laughs.billing.BillingClientManager;
import com.apps.just4laughs.fragment.ImpulseFragment;
import com.apps.just4laughs.models.Packs;
import com.apps.just4laughs.utils.ApiClient;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

public class RechargeTest extends AppTestBase {

    /**
     * A local number without a calling code; user() prefixes the code when storing the normalized
     * form.
     */
    private static final String NUM = "9876543210";

    @Test
    public void packListShowsCreditsBannerAndThemedPacks() throws Exception {
        // The balance is set before opening, so the header reads 42.
        server.setBalanceMinutes(user(AppHelper.User_State.REGISTERED, "+44"), 42);
        RechargeActivity a = open(false);
        assertEquals("Balance: 42 mins", ((TextView) a.findViewById(R.id.activity_rechargeSecTv_totalcredits)).getText().toString());
        // Position 0 is always the banner, and packs start at position 1.
        assertBanner(row(a, 0));
        assertTrue(texts(row(a, 2)).containsAll(List.of("VIP", "Value 50", "Rs 40", "50 minutes", "50 prank minutes, valid 60 days")));
        // themes repeat every three rows and colour the buy control's rounded background
        int first = title(row(a, 1)), fourth = title(row(a, 4));
        // Rows 1 and 4 are three apart, so they share a theme, while row 2 has another.
        assertEquals(first, fourth);
        assertTrue(first != title(row(a, 2)));
        View buy = row(a, 4).findViewById(R.id.recycler_rechargeItemsBtn_buyNow);
        // The buy control's rounded background has the same colour as the row's title text.
        assertEquals(fourth, ((GradientDrawable) buy.getBackground()).getColor().getDefaultColor());
    }

    @Test
    public void vipListShowsThePassesWithTheBanner() throws Exception {
        user(AppHelper.User_State.REGISTERED, "+44");
        RechargeActivity a = open(true);
        RecyclerView list = a.findViewById(R.id.activity_rechargeSecRv_packList);
        assertTrue(list.getAdapter() instanceof VipPassAdapter);
        // Three items: the banner plus two passes.
        assertEquals(3, list.getAdapter().getItemCount());
        assertBanner(row(a, 0));
        assertTrue(texts(row(a, 1)).contains("VIP Week"));
        assertTrue(texts(row(a, 2)).contains("VIP Month"));
        assertEquals(a.getString(R.string.vip_pass), ((TextView) a.findViewById(R.id.toolbarTitle)).getText().toString());
    }

    @Test
    public void googlePlayBuyQueriesTheStoreWithTheServersTransactionAndOkPurchaseIsCredited() throws Exception {
        String userId = user(AppHelper.User_State.REGISTERED, "+44");
        pressBuy(open(false), 1);
        // A txnId appears only once the server has created the transaction and billing has been
        // started with it.
        idleUntil(() -> billingTxnId() != null);
        JsonObject txn = server.transactions().get(0);
        assertEquals(txn.get("transactionId").getAsString(), billingTxnId());
        assertEquals("googlepay", txn.get("payment_type").getAsString());
        // no store answers, so the flow ends unpaid and nothing is shown
        assertEquals("pending", server.transactions().get(0).get("status").getAsString());
        assertNull(ShadowDialog.getLatestDialog());

        // A purchase built by hand for the starter pack and fed to the listener as the store would
        // feed it.
        Purchase purchase = new Purchase("{\"orderId\":\"GPA.1\",\"productId\":\"prank.pack.starter10\","
                + "\"purchaseState\":0,\"purchaseTime\":1,\"purchaseToken\":\"tok-1\"}", "sig");
        BillingClientManager.getInstance().onPurchasesUpdated(result(BillingResponseCode.OK), Collections.singletonList(purchase));
        // The 5 minutes from appInit plus 10 credited gives 15.
        assertEquals("Starter 10 added: 10 minutes credited. Balance: 15 mins", dialogMessage());
        assertEquals(15, server.balanceMinutes(userId));
    }

    @Test
    public void cancelledGooglePlayBuyIsReportedAndNotCredited() throws Exception {
        String userId = user(AppHelper.User_State.REGISTERED, "+44");
        pressBuy(open(false), 1);
        idleUntil(() -> billingTxnId() != null);
        BillingClientManager.getInstance().onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), null);
        // The message carries the response code and its name.
        assertEquals("Payment not completed: 1:USER_CANCELED", dialogMessage());
        assertEquals("failed", server.transactions().get(0).get("status").getAsString());
        // The balance stays at the 5 minutes from appInit.
        assertEquals(5, server.balanceMinutes(userId));
    }

    @Test
    public void cashfreeChoiceOpensTheBrowserAtTheStoredUrlWithTheNumber() throws Exception {
        user(AppHelper.User_State.REGISTERED, "+91");
        // For a +91 user the pack at position 2 opens a sheet of payment choices instead of buying
        // at once.
        pressBuy(open(false), 2);
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.fragment_history_bottom_sheet_google).getVisibility());
        sheet.findViewById(R.id.fragment_history_bottom_sheet_cashfree).performClick();
        Intent browser = startedIntent();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // msisdn is the calling code plus the number, Base64-encoded by the app's own helper,
        // appended to the stored Cashfree URL.
        assertEquals(Uri.parse("http://localhost:8765/page/cashfree?msisdn="
                + AppHelper.getInstance().convertStringtoBase64("91" + NUM)), browser.getData());
        assertEquals("cashfree", server.transactions().get(0).get("payment_type").getAsString());
    }

    @Test
    public void goPayConfirmationOpensTheGatewayPage() throws Exception {
        user(AppHelper.User_State.REGISTERED, "+62");
        // For a +62 user the pack at position 3 asks for confirmation before opening the gateway.
        pressBuy(open(false), 3);
        assertTrue(dialogMessage().startsWith("You will need GoJek app"));
        // button1 is the dialog's positive button.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        GoPayWebActivity web = nextActivity(GoPayWebActivity.class);
        String url = shadowOf((WebView) web.findViewById(R.id.activity_gopay_webview)).getLastLoadedUrl();
        String txnId = server.transactions().get(0).get("transactionId").getAsString();
        // The URL carries the server's transaction id, and the device id follows after it.
        assertTrue(url, url.startsWith("http://localhost:8765/page/paymentGateway?txn_id=" + txnId + "&status=true&device_id="));
    }

    @Test
    public void guestSignsInThroughTheSheetAndTheBuyGoesOn() throws Exception {
        String guestId = user(AppHelper.User_State.GUEST, "+91");
        pressBuy(open(false), 1);
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) sheet.findViewById(R.id.editTextRegisterdNo)).setText(NUM);
        ((CheckBox) sheet.findViewById(R.id.tnc_cb_text)).setChecked(true);
        sheet.findViewById(R.id.buttonLogin).performClick();
        // The OTP field appears only after the server has answered the login request.
        idleUntil(() -> sheet.findViewById(R.id.otp_layout).getVisibility() == View.VISIBLE);
        ((EditText) sheet.findViewById(R.id.otpedittext)).setText(server.lastOtp("91" + NUM));
        ((CheckBox) sheet.findViewById(R.id.tnc_cb_text_otp)).setChecked(true);
        sheet.findViewById(R.id.buttonVerifyOTP).performClick();
        idleUntil(() -> billingTxnId() != null);
        assertEquals(AppHelper.User_State.REGISTERED, AppHelper.getInstance().getUserState());
        assertTrue(!sheet.isShowing());
        JsonObject txn = server.transactions().get(0);
        // The transaction carries the guest's original userId, so signing in kept that id.
        assertEquals(guestId, txn.get("userId").getAsString());
        assertEquals("pk_starter", txn.get("pack_id").getAsString());
        assertEquals(txn.get("transactionId").getAsString(), billingTxnId());
    }

    @Test
    public void impulseOffersPackIsListedAndBought() throws Exception {
        user(AppHelper.User_State.REGISTERED, "+44");
        // Turns the impulse offer on in the configuration the server returns.
        server.setConfig("showImpulseBuy", true);
        HomeActivity home = launch(HomeActivity.class);
        Fragment[] impulse = new Fragment[1];
        // The lambda cannot assign a local variable, so the fragment found is kept in a
        // one-element array.
        idleUntil(() -> (impulse[0] = home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ImpulseFragment && f.isAdded()).findFirst().orElse(null)) != null);
        // Drains every activity start queued so far, so nextActivity sees the one the offer button
        // starts.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        impulse[0].requireView().findViewById(R.id.fragment_offerBtn_action).performClick();
        RechargeActivity a = nextActivity(RechargeActivity.class);
        RecyclerView list = a.findViewById(R.id.activity_rechargeSecRv_packList);
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        // The Quick 5 row's position depends on the server's order, so rows are scanned from 1
        // until it is found.
        int quick5 = 1;
        while (!texts(row(a, quick5)).contains("Quick 5")) {
            quick5++;
        }
        pressBuy(a, quick5);
        idleUntil(() -> billingTxnId() != null);
        assertEquals("imp_quick5", server.transactions().get(0).get("pack_id").getAsString());
    }

    @Test
    public void removeStatusSendsTheUserBackToIntro() {
        // A userId the server does not know, so it answers with the remove status.
        AppSharedPrefs.getInstance().setUserId("U-unknown");
        AppHelper.getInstance().setUserState(AppHelper.User_State.REGISTERED);
        launch(RechargeActivity.class, homeIntent(false));
        assertEquals(app.getString(R.string.device_remove), dialogMessage());
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        assertEquals(IntroActivity.class.getName(), startedIntent().getComponent().getClassName());
        // Confirming the dialog also clears the stored userId.
        assertEquals("", AppSharedPrefs.getInstance().getUserId());
    }

    @Test
    public void bannerShownInARowThatHeldAPackBuysNothing() throws Exception {
        user(AppHelper.User_State.GUEST, "+91");
        RechargeActivity a = open(false);
        RecyclerView list = a.findViewById(R.id.activity_rechargeSecRv_packList);
        RecyclerView.Adapter adapter = list.getAdapter();
        // A row is bound to a pack first, then rebound to the banner, so any pack click handling
        // left on it would show up as a dialog.
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(row, 1);
        adapter.bindViewHolder(row, 0); // recycled to show the banner
        // Waits past the one-second guard so that the press is not ignored.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.itemView.performClick();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void packWithoutPaymentOptionsBuysNothing() throws Exception {
        user(AppHelper.User_State.GUEST, "+91");
        RechargeActivity a = open(false);
        // A pack with an empty paymentOptions list.
        Packs pack = new Gson().fromJson("{\"pack_id\":\"pk_soon\",\"name\":\"Soon\",\"packType\":\"pack\",\"paymentOptions\":[],"
                + "\"price_label\":{\"en\":\"Rs 1\"},\"info_label\":{\"en\":\"1 minute\"}}", Packs.class);
        RecyclerView.Adapter adapter = new RechargePackAdapter(a, List.of(pack), false, "", null);
        RecyclerView.ViewHolder row = adapter.createViewHolder(a.findViewById(R.id.activity_rechargeSecRv_packList), 0);
        adapter.bindViewHolder(row, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Pressed once as a guest and once as registered; neither path opens a dialog or creates a
        // transaction.
        row.itemView.findViewById(R.id.recycler_rechargeItemsBtn_buyNow).performClick();
        AppHelper.getInstance().setUserState(AppHelper.User_State.REGISTERED);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row.itemView.performClick();
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(server.transactions().isEmpty());
    }

    @Test
    public void answerWithoutPacksOnTheFirstLoadShowsAnEmptyList() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Offline, so no getPacks answer can race with the direct loadList call.
        shadowOf(cm).setActiveNetworkInfo(null);
        RechargeActivity a = launch(RechargeActivity.class, homeIntent(false));
        a.loadList(); // what a success answer without packs runs
        assertEquals(0, ((RecyclerView) a.findViewById(R.id.activity_rechargeSecRv_packList)).getAdapter().getItemCount());
    }

    @Test
    public void unreachableServerHidesTheProgressAndShowsAnError() {
        // With the server stopped, the getPacks call cannot connect.
        server.stop();
        server = null; // started again for the next test
        RechargeActivity a = launch(RechargeActivity.class, homeIntent(false));
        assertEquals(a.getString(R.string.error_generic), dialogMessage());
        // The progress frame is hidden even though the request failed.
        assertEquals(View.GONE, a.findViewById(R.id.activity_rechargeFrame_layout).getVisibility());
    }

    /** A user the stand-in knows (from appInit, as the intro screen gets it), stored as the app stores it. */
    private String user(AppHelper.User_State state, String countryCode) throws Exception {
        JsonObject req = new JsonObject();
        req.addProperty("mcc", "404");
        req.addProperty("calling_code", countryCode);
        // Synchronous call through the app's own API client, so the stored values are what appInit
        // really returned.
        JsonObject res = ApiClient.getApiService().appInit(req).execute().body();
        AppSharedPrefs prefs = AppSharedPrefs.getInstance();
        prefs.setUserId(res.get("userId").getAsString());
        prefs.setOtpVendor(res.get("otpVendor").getAsString());
        prefs.setCountryCode(countryCode);
        AppHelper.getInstance().setUserState(state);
        if (state == AppHelper.User_State.REGISTERED) {
            // Stored without the plus, for example "+44" becomes "44".
            prefs.setCallingCode(countryCode.substring(1));
            prefs.setUserMsisdn(NUM);
            prefs.setMsisdnwithcountrycode();
            // For example "44" + "9876543210" gives "449876543210".
            prefs.setNormalizedNum(countryCode.substring(1) + NUM);
            prefs.setCashfreeUrl("http://localhost:8765/page/cashfree");
            prefs.setcommonPaymentGateway("http://localhost:8765/page/paymentGateway");
        }
        return prefs.getUserId();
    }

    /** The intent HomeActivity.openRechargeScreen builds. */
    private Intent homeIntent(boolean vip) {
        return new Intent(app, RechargeActivity.class).putExtra("isVip", vip);
    }

    private RechargeActivity open(boolean vip) {
        RechargeActivity a = launch(RechargeActivity.class, homeIntent(vip));
        RecyclerView list = a.findViewById(R.id.activity_rechargeSecRv_packList);
        // Returns only after the first answer has filled the list with at least one row.
        idleUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return a;
    }

    private View row(RechargeActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.activity_rechargeSecRv_packList);
        RecyclerView.ViewHolder[] holder = new RecyclerView.ViewHolder[1];
        // scrolls again each time round: a later getPacks answer sets a new layout manager, which drops a pending scroll
        idleUntil(() -> {
            list.scrollToPosition(position);
            // The holder is kept in a one-element array because the lambda cannot assign a local
            // variable.
            return (holder[0] = list.findViewHolderForAdapterPosition(position)) != null;
        });
        return holder[0].itemView;
    }

    private void pressBuy(RechargeActivity a, int position) {
        // the buy control ignores presses within a second of the last (elapsedRealtime starts near 0 here)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        row(a, position).findViewById(R.id.recycler_rechargeItemsBtn_buyNow).performClick();
        // Runs whatever the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent startedIntent() {
        Intent[] next = new Intent[1];
        // Polls because the activity start may come only after a network answer.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertBanner(View row) {
        assertEquals(View.VISIBLE, row.findViewById(R.id.recycler_rechargeItemsImg_container).getVisibility());
        // A banner row shows the image container and hides the pack layout.
        assertEquals(View.GONE, row.findViewById(R.id.recycler_rechargeItemsRelLay_container).getVisibility());
    }

    private static int title(View row) {
        // The title's text colour stands for the row's theme in the colour checks.
        return ((TextView) row.findViewById(R.id.recycler_rechargeItemsTv_packTitle)).getCurrentTextColor();
    }

    private static BillingResult result(int code) {
        return BillingResult.newBuilder().setResponseCode(code).build();
    }

    private static String billingTxnId() {
        try {
            // Looked up by name, so renaming the field makes this throw a RuntimeException.
            Field field = BillingClientManager.class.getDeclaredField("txnId");
            field.setAccessible(true);
            return (String) field.get(BillingClientManager.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
