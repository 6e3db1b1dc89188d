/*
 * Robolectric tests of the home screen and the screens it opens, run against a local test server
 * whose config, balances and received contact messages the tests set and read. guestToHome takes a
 * new install through splash and intro as a guest and returns the intent that opens home;
 * guestHome builds the home screen from that intent. Helpers find added overlay fragments, read
 * texts, open the background grid and drawer rows, and wait for alerts, always by idling the main
 * looper until a condition holds. Tests cover app data online and offline and in other languages,
 * offers, running out of minutes, device removal, drawer links, the contact form and the sound
 * preview.
 */
package com.apps.just4laughs;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.*;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.apps.just4laughs.activities.*;
import com.apps.just4laughs.fragment.*;
import com.apps.just4laughs.utils.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.*;

public class HomeTest extends AppTestBase {

    /** A new user starts the app and becomes a guest through appInit; returns the intent that opens home. */
    private Intent guestToHome() {
        sim();
        launch(SplashActivity.class);
        nextActivity(IntroActivity.class).findViewById(R.id.activity_intro_continue).performClick();
        return started(HomeActivity.class);
    }

    /**
     * These SIM values must be in place before the splash screen, which creates the guest.
     */
    private void sim() {
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimOperator("40445");
        shadowOf(tm).setSimCountryIso("in");
    }

    private ActivityController<HomeActivity> guestHome() {
        return Robolectric.buildActivity(HomeActivity.class, guestToHome()).setup();
    }

    /**
     * Passing null skips the class check; the invite test uses this because the share chooser is
     * not one of the app's screens.
     */
    private Intent started(Class<?> type) {
        Intent[] next = new Intent[1];
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        if (type != null) assertEquals(type.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    private static View overlay(HomeActivity home, Class<?> type) {
        // Returns the view of the first added fragment of the type, or null if none is added.
        // isAdded excludes fragments that are still listed after removal.
        for (Fragment f : home.getSupportFragmentManager().getFragments()) if (type.isInstance(f) && f.isAdded()) return f.requireView();
        return null;
    }

    private static String text(View root, int id) { return ((TextView) root.findViewById(id)).getText().toString(); }

    private static String text(Activity a, int id) { return text(a.getWindow().getDecorView(), id); }

    private static List<String> voices(HomeActivity home) { return texts(home.findViewById(R.id.voices_vp)); }

    private static RecyclerView grid(HomeActivity home) {
        // Tapping the background button loads the grid. The wait needs both the list view to exist
        // and all three backgrounds to be bound.
        home.findViewById(R.id.activity_homebtn_backgroundFragment).performClick();
        idleUntil(() -> home.findViewById(R.id.fragment_backDashBoardRv_list) != null
                && ((RecyclerView) home.findViewById(R.id.fragment_backDashBoardRv_list)).getChildCount() == 3);
        return home.findViewById(R.id.fragment_backDashBoardRv_list);
    }

    private static View drawerRow(HomeActivity home, int row) {
        ListView rows = home.findViewById(R.id.list_menu_items);
        // Builds a row from the adapter instead of reading a laid-out child, so a row can be read
        // and clicked without the drawer being opened.
        return rows.getAdapter().getView(row, null, rows);
    }

    /** Recharge, VIP, Games, Privacy and Terms share a one-second tap guard. */
    private static void tapGuarded(HomeActivity home, int id) {
        // Moves the clock 1.1 s forward, past the one-second guard, so a tap right after the
        // previous guarded tap is not swallowed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        home.findViewById(id).performClick();
    }

    private String page(Class<? extends Activity> type, int webViewId) {
        return shadowOf((WebView) nextActivity(type).findViewById(webViewId)).getLastLoadedUrl();
    }

    /** The latest alert (not a free-minutes dialog), once showing. */
    private static AlertDialog alert() {
        // The latest dialog can be a free-minutes dialog, which is not an AlertDialog, so the wait
        // also checks the type.
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void pressOk(AlertDialog dialog) {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the button's work, such as clearing the user or starting a screen, is done
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void appDataFillsPagerAndGridOneRowEachAndStoredListsShowOffline() {
        // The Hindi voice name comes only from requestAppData, so seeing it proves that request
        // used the saved language.
        AppSharedPrefs.getInstance().setlanguage("hi"); // appInit answers in English, requestAppData in Hindi
        HomeActivity home = guestHome().get();
        idleUntil(() -> voices(home).contains("चिपमंक"));
        assertEquals(4, ((ViewPager) home.findViewById(R.id.voices_vp)).getAdapter().getCount());
        RecyclerView grid = grid(home);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < 3; i++) names.add(text(grid.getChildAt(i), R.id.adapter_bgName));
        assertEquals(asList("ट्रैफ़िक", "बारिश", "पार्टी"), names);
        // Calling with the second background selects its sound code and then opens contacts.
        grid.getChildAt(1).findViewById(R.id.bg_call_ll).performClick();
        assertEquals("rain", AppHelper.getInstance().selectedbgsound.getCode());
        started(ContactActivity.class);

        // With no network, a fresh home screen must fill the pager from the stored lists.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        HomeActivity offline = launch(HomeActivity.class);
        assertEquals(4, ((ViewPager) offline.findViewById(R.id.voices_vp)).getAdapter().getCount());
        assertTrue(voices(offline).contains("चिपमंक"));
    }

    @Test
    public void impulseAndFreeTrialOffersShowOverHomeAfterTheWelcomeSkipOnlyWhenAllowed() {
        server.setConfig("showImpulseBuy", true);
        server.setConfig("showFreeTrial", true);
        HomeActivity home = guestHome().get();
        // The welcome free-minutes dialog shows first; the offers show after it is dismissed.
        assertEquals("Welcome! You have 5 free minutes to make prank calls.",
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_freeMinutesTv_message));
        idleUntil(() -> overlay(home, FreeTrialFragment.class) != null && overlay(home, ImpulseFragment.class) != null);

        View trial = overlay(home, FreeTrialFragment.class);
        // The first three texts are the offer's title, subtitle and description, all from the
        // server config.
        assertEquals(asList("Free Trial", "Free for 3 days", "20 minutes free for 3 days, then Rs 99/month"), texts(trial).subList(0, 3));
        assertEquals("Skip", text(trial, R.id.fragment_offerTv_close));
        trial.findViewById(R.id.fragment_offerTv_close).performClick();
        idleUntil(() -> overlay(home, FreeTrialFragment.class) == null);
        // A FreeTrialFragment built with false hides its close text, so no Skip is offered.
        home.getSupportFragmentManager().beginTransaction().add(R.id.activity_homecontainer, new FreeTrialFragment(false)).commitNow();
        assertEquals(View.GONE, overlay(home, FreeTrialFragment.class).findViewById(R.id.fragment_offerTv_close).getVisibility());

        View impulse = overlay(home, ImpulseFragment.class);
        assertEquals(asList("Quick 5", "Rs 5", "5 minutes right now"), texts(impulse).subList(0, 3));
        impulse.findViewById(R.id.fragment_offerBtn_action).performClick();
        // Read with a default of true, so getting false proves the extra was set to false for a
        // plain recharge.
        assertFalse(started(RechargeActivity.class).getBooleanExtra("isVip", true));
        impulse.findViewById(R.id.fragment_offerTv_close).performClick();
        idleUntil(() -> overlay(home, ImpulseFragment.class) == null);
    }

    @Test
    public void outOfMinutesShowsFreeMinutesUsedAndTheRechargeBalanceAlert() {
        Intent toHome = guestToHome();
        // The balance is zeroed after the guest exists but before home is built, so home's balance
        // check finds no minutes.
        server.setBalanceMinutes(AppSharedPrefs.getInstance().getUserId(), 0);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class, toHome).setup().get();
        idleUntil(() -> overlay(home, RechargeBalanceFragment.class) != null);
        View used = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(home.getString(R.string.free_minutes_used), text(used, R.id.dialog_freeMinutesTv_message));

        View alert = overlay(home, RechargeBalanceFragment.class);
        assertEquals(asList("Out of minutes", "Your prank minutes are used up. Recharge to keep pranking!", "Recharge"), texts(alert).subList(0, 3));
        alert.findViewById(R.id.fragment_offerBtn_action).performClick();
        started(RechargeActivity.class);
        alert.findViewById(R.id.fragment_offerTv_close).performClick();
        idleUntil(() -> overlay(home, RechargeBalanceFragment.class) == null);
    }

    @Test
    public void removedDeviceClearsTheUserAndRestartsAtIntro() {
        sim();
        AppSharedPrefs prefs = AppSharedPrefs.getInstance();
        // A user id the server does not know, so home treats the device as removed.
        prefs.setUserId("U-unknown");
        prefs.setNormalizedNum("919876543210");
        prefs.setCallingCode("91");
        AppHelper.getInstance().setUserState(AppHelper.User_State.REGISTERED);
        HomeActivity home = launch(HomeActivity.class);
        // A registered user's drawer header shows the number; a guest's shows "Guest".
        assertEquals("919876543210", text(home, R.id.user_no)); // drawer header of a registered user

        assertEquals(home.getString(R.string.device_remove), dialogMessage());
        pressOk(alert());
        // OK empties the stored id and resets the user state to NONE.
        assertEquals("", prefs.getUserId());
        assertEquals(AppHelper.User_State.NONE, AppHelper.getInstance().getUserState());
        Intent intro = started(IntroActivity.class);
        // CLEAR_TASK means back cannot return to the old home screen.
        assertTrue((intro.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(home.isFinishing());
        // Continuing from intro must create a new guest and reach home again.
        Robolectric.buildActivity(IntroActivity.class, intro).setup().get().findViewById(R.id.activity_intro_continue).performClick();
        started(HomeActivity.class); // a new guest through appInit again
    }

    @Test
    public void drawerRowsOpenTheirScreensAndLoadTheirPages() {
        HomeActivity home = guestHome().get();
        assertEquals("Guest", text(home, R.id.user_no));
        assertEquals("v_1.1.7", text(home, R.id.version_textview));
        List<String> titles = new ArrayList<>();
        // Builds each drawer row and reads its title.
        for (int i = 0; i < 4; i++) titles.add(text(drawerRow(home, i), R.id.drawer_item_title));
        assertEquals(asList("About Us", "FAQ", "Invite Friends", "Select Language"), titles);
        assertEquals(4, ((ListView) home.findViewById(R.id.list_menu_items)).getCount());

        drawerRow(home, 0).performClick();
        assertEquals("http://portal.example/aboutus.php?lang=en", page(AboutUsActivity.class, R.id.aboutus_webview));
        drawerRow(home, 1).performClick();
        assertEquals("https://faqhost.example/faqs.php?cc_code=+91&lang=en&device_type=android", page(FAQWebViewActivity.class, R.id.faq_webview));
        drawerRow(home, 2).performClick();
        Intent chooser = started(null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text travels inside the chooser's wrapped EXTRA_INTENT.
        assertEquals(home.getString(R.string.share_app_message), ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        drawerRow(home, 3).performClick();
        nextActivity(LanguageActivity.class);

        tapGuarded(home, R.id.activity_home_rlRecharge);
        assertFalse(started(RechargeActivity.class).getBooleanExtra("isVip", true));
        tapGuarded(home, R.id.activity_home_rlPlaywin);
        assertEquals("http://localhost:8765/page/trending?cc=+91&lang=en", page(PlayWinWebActivity.class, R.id.activity_playwin_webview));
        tapGuarded(home, R.id.drawer_ppolicy);
        assertEquals("https://app-policy.example/privacy-policy.html", page(PrivacyPolicyWebActivity.class, R.id.ppolicy_webview));
        tapGuarded(home, R.id.drawer_tnc);
        assertEquals("https://app.example/legal/terms-and-conditions.html", page(TncwebActivity.class, R.id.tnc_webview));
        tapGuarded(home, R.id.activity_home_rlVip);
        // Read with a default of false, so getting true proves the VIP extra was set.
        assertTrue(started(RechargeActivity.class).getBooleanExtra("isVip", false));
        home.findViewById(R.id.contactusLayout).performClick();
        nextActivity(ContactUsActivity.class);
    }

    @Test
    public void languageScreenSavesThePickAndHomeAsksForAppDataInIt() {
        ActivityController<HomeActivity> controller = guestHome();
        drawerRow(controller.get(), 3).performClick();
        LanguageActivity language = nextActivity(LanguageActivity.class);
        // Home is paused and stopped while the language screen is in front, so resuming it later
        // runs its resume path.
        controller.pause().stop();
        RecyclerView list = language.findViewById(R.id.activity_languageRv_list);
        idleUntil(() -> list.getChildCount() == 3);
        assertEquals(asList("English", "हिन्दी", "বাংলা"), texts(list));
        // The current language, English, is checked first.
        assertTrue(((RadioButton) list.getChildAt(0)).isChecked());
        // The third row is saved as "bn" only after the toolbar action, which also finishes the
        // screen.
        list.getChildAt(2).performClick();
        language.findViewById(R.id.toolbarActionText).performClick();
        assertTrue(language.isFinishing());
        assertEquals("bn", AppSharedPrefs.getInstance().getlanguage());

        // On resume, home must ask for app data again in the new language; the wait is for the
        // Bengali voice name.
        HomeActivity home = controller.start().resume().get();
        idleUntil(() -> voices(home).contains("চিপমাঙ্ক"));
    }

    @Test
    public void faqPageFollowsItsLinks() {
        WebView page = launch(FAQWebViewActivity.class).findViewById(R.id.faq_webview);
        // false means the WebView follows the link itself instead of handing it off.
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://faqhost.example/faqs.php?topic=calls"));
    }

    @Test
    public void contactUsSendsTheFormAndShowsTheServersThanks() {
        guestHome().get().findViewById(R.id.contactusLayout).performClick();
        ContactUsActivity contact = nextActivity(ContactUsActivity.class);
        ((EditText) contact.findViewById(R.id.et_email_id)).setText("me@example.com");
        ((EditText) contact.findViewById(R.id.et_message)).setText("Love the robot voice");
        contact.findViewById(R.id.btn_submit).performClick();
        // The alert shows the server's reply, which includes the email that was sent.
        assertEquals("Thanks, we will get back to you at me@example.com", text(alert().getWindow().getDecorView(), android.R.id.message));
        assertEquals("Love the robot voice", server.contactMessages().get(0).get("query").getAsString());
        assertEquals(AppSharedPrefs.getInstance().getUserId(), server.contactMessages().get(0).get("userId").getAsString());
        pressOk(alert());
        assertTrue(contact.isFinishing());
    }

    @Test
    public void contactUsSubmitNeedsBothFieldsAValidEmailAndShowsAFailureReason() {
        ContactUsActivity contact = launch(ContactUsActivity.class);
        EditText email = contact.findViewById(R.id.et_email_id), message = contact.findViewById(R.id.et_message);
        View submit = contact.findViewById(R.id.btn_submit);
        email.setText("me@example");
        // performClick returns false when no listener is set, so the button stays inactive while
        // the message is empty.
        assertFalse(submit.performClick()); // inactive: no listener
        message.setText("   ");
        // With both fields filled but an email that has no dot, the app refuses with a toast.
        submit.performClick();
        assertEquals(contact.getString(R.string.invalid_email_id), ShadowToast.getTextOfLatestToast());
        email.setText("");
        // Emptying the email makes the button inactive again.
        assertFalse(submit.performClick());

        email.setText("me@example.com"); // a blank query passes the app but not the server
        submit.performClick();
        // The server's refusal text is shown, and no message is recorded.
        assertEquals("Please write your query", dialogMessage());
        assertTrue(server.contactMessages().isEmpty());
    }

    @Test
    public void backgroundPreviewStreamsThenPlaysTheDownloadedSound() {
        List<DataSource> played = new ArrayList<>();
        // Records every source the player opens and gives each a 1000 ms duration, so playback can
        // start.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            played.add(ds);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        HomeActivity home = guestHome().get();
        RecyclerView grid = grid(home);
        grid.getChildAt(0).findViewById(R.id.bg_testll).performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottombgtestlayout).getVisibility());
        assertEquals("Traffic", text(home, R.id.bottomsheet_title_tv));
        idleUntil(() -> home.findViewById(R.id.bottomsheet_sound_gif).getVisibility() == View.VISIBLE); // playing
        // The first preview streams from the server URL before the file has been downloaded.
        assertEquals(DataSource.toDataSource("http://localhost:8765/sound/traffic.wav"), played.get(0));

        File sound = AppHelper.getInstance().getSoundFile("traffic.wav");
        idleUntil(sound::exists);
        // The downloaded file is the server's sound: a 44-byte WAV header plus 16000 bytes of
        // data.
        assertEquals(44 + 16000, sound.length());
        home.findViewById(R.id.iv_closebottomview).performClick();
        // After closing, a second preview of the same background must play the local file instead
        // of the stream.
        grid.getChildAt(0).findViewById(R.id.bg_testll).performClick();
        idleUntil(() -> played.size() == 2);
        assertEquals(DataSource.toDataSource(sound.getPath()), played.get(1));
    }

    @Test
    public void backgroundPreviewThatCannotOpenItsSoundReturnsToTest() {
        // Opening the second background's stream throws, so its preview cannot start.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8765/sound/rain.wav"), new IOException("unreadable"));
        HomeActivity home = guestHome().get();
        grid(home).getChildAt(1).findViewById(R.id.bg_testll).performClick();
        // After the failure, the sheet's button returns to its test label and the progress
        // indicator is hidden.
        assertEquals(home.getString(R.string.test_bottom), text(home, R.id.bottomsheet_bottomtesttv));
        assertEquals(View.GONE, home.findViewById(R.id.bottomsheetBottom_progress).getVisibility());
    }
}
