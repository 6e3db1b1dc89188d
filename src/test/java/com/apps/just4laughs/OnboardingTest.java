/*
 * Robolectric tests that drive the onboarding screens from splash through intro, login and OTP to
 * home, and check what the app stores in AppSharedPrefs and what the `server` field records.
 * Before each test the shadow TelephonyManager gets an Indian SIM country, and after each test the
 * JVM's default Locale is put back. The helpers chain: toLogin goes splash, intro continue, login;
 * toOtp then takes that LoginActivity, waits for calling code "91" and submits a local number to
 * reach OtpActivity. launch, nextActivity, idleUntil, texts and dialogMessage come from
 * AppTestBase.
 */
package com.apps.just4laughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.activities.IntroActivity;
import com.apps.just4laughs.activities.LoginActivity;
import com.apps.just4laughs.activities.OtpActivity;
import com.apps.just4laughs.activities.SplashActivity;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.dialogs.DialogLanguageSelection;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppHelper.User_State;
import com.apps.just4laughs.utils.AppSharedPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;

import java.util.Locale;

/** Onboarding: intro, login, the OTP screen and the language popup, against the stand-in server. */
public class OnboardingTest extends AppTestBase {

    /**
     * The normalized form the tests expect for "09876543210" under calling code 91: the leading
     * zero is dropped and "91" is prefixed.
     */
    private static final String NUM = "919876543210";
    /**
     * Captured when the test instance is built, before any test calls Locale.setDefault, so that
     * restoreLocale can put it back.
     */
    private final Locale locale = Locale.getDefault();
    private AppSharedPrefs prefs;

    @Before
    public void indianSim() {
        // Every test starts with an Indian SIM; tests that need another country or none override
        // it after this has run.
        sim().setSimCountryIso("in");
        prefs = AppSharedPrefs.getInstance();
    }

    @After
    public void restoreLocale() {
        // failedAppInitShowsItsReason sets Locale.ENGLISH; without this, later tests in the same
        // JVM would run under that locale.
        Locale.setDefault(locale);
    }

    @Test
    public void guestGoesFromIntroToHome() {
        sim().setSimOperator("40445");
        launch(SplashActivity.class);
        // The terms box is left as the intro shows it (checked), so continue sends appInit.
        nextActivity(IntroActivity.class).findViewById(R.id.activity_intro_continue).performClick();
        nextActivity(HomeActivity.class);
        assertEquals(User_State.GUEST, AppHelper.getInstance().getUserState());
        // The userId that appInit stored is one the server knows and has credited with 5 minutes.
        assertEquals("guest known to the server", 5, server.balanceMinutes(prefs.getUserId()));
        assertEquals(4, JustForLaughsData.instance().getAllVoices().size());
        assertEquals(3, JustForLaughsData.instance().getAllAmbiences().size());
        assertEquals("standin-sms", prefs.getOtpVendor());
        assertEquals("5", prefs.getGiftMinutes());
        assertTrue(prefs.getUserMessage().startsWith("Welcome!"));
        // The configuration is kept as raw JSON text, so it is checked by substring.
        assertTrue(prefs.getAppConfiguration().contains("\"hmp_short_code\":\"501\""));
        assertEquals("+91", prefs.getCountryCode());
        assertTrue(prefs.getIsHomeOpen());
    }

    @Test
    public void numberLoginOpensOtpScreen() {
        LoginActivity login = toLogin();
        OtpActivity otp = toOtp(login);
        // lastOtp is non-null only if the OTP request reached the server under the normalized
        // number.
        assertTrue("SMS sent to the normalized number", server.lastOtp(NUM) != null);
        assertEquals(NUM, prefs.getNormalizedNum());
        assertTrue(text(otp, R.id.activity_otpTv_subtitle).endsWith(NUM));
        // OtpActivity is stacked on top, so going back returns to login.
        assertFalse("login stays beneath", login.isFinishing());
    }

    @Test
    public void otpVerifyRegistersAndNextLaunchGoesHome() {
        OtpActivity otp = toOtp(toLogin());
        ((TextView) otp.findViewById(R.id.activity_otpEt_otp)).setText(server.lastOtp(NUM));
        // The code typed in is the one the server actually sent, so verification passes.
        otp.findViewById(R.id.activity_otpBtn_verify).performClick();
        // Verification goes over the network, so this waits for the next screen to be started.
        idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null);
        // CLEAR_TASK means back from home cannot return to the OTP or login screens.
        assertTrue((shadowOf(app).peekNextStartedActivity().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        nextActivity(HomeActivity.class);
        assertEquals(User_State.REGISTERED, AppHelper.getInstance().getUserState());
        assertEquals("registered at the server", 5, server.balanceMinutes(NUM));
        assertFalse(prefs.getUserId().isEmpty());

        // Once registered, a fresh splash goes straight to home and skips the intro.
        launch(SplashActivity.class);
        nextActivity(HomeActivity.class);

        // The number is known now: login signs it in from the OTP request's app data.
        LoginActivity login = launch(LoginActivity.class);
        ((TextView) login.findViewById(R.id.activity_loginEt_phoneNumber)).setText("09876543210");
        login.findViewById(R.id.activity_login_btnverify).performClick();
        nextActivity(HomeActivity.class);
        // The gift minutes and welcome message checked here come from that sign-in answer.
        assertEquals("5", prefs.getGiftMinutes());
        assertTrue(prefs.getUserMessage().startsWith("Welcome!"));
    }

    @Test
    public void languageChosenInPopupReinflatesLogin() {
        LoginActivity login = toLogin();
        // The language popup opens on its own the first time login is shown in the process.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup instanceof DialogLanguageSelection && popup.isShowing());
        assertTrue(((RadioButton) popup.findViewById(R.id.dialog_languageRb_en)).isChecked());
        // Kept so that its identity can be compared once the locale has changed.
        View field = login.findViewById(R.id.activity_loginEt_phoneNumber);
        popup.findViewById(R.id.dialog_languageRb_hi).performClick();
        popup.findViewById(R.id.dialog_languageBtn_submit).performClick();
        assertEquals("hi", prefs.getlanguage());
        assertEquals("hi", login.getResources().getConfiguration().locale.getLanguage());
        // A different view object proves the layout was inflated again under Hindi resources.
        assertNotSame("screen inflated again", field, login.findViewById(R.id.activity_loginEt_phoneNumber));
        assertFalse(popup.isShowing());

        launch(LoginActivity.class);
        // No new dialog appears on a second LoginActivity, so the latest dialog is still the first
        // popup.
        assertSame("popup shown once per process", popup, ShadowDialog.getLatestDialog());
    }

    @Test
    public void uncheckedTermsStopContinue() {
        launch(SplashActivity.class);
        IntroActivity intro = nextActivity(IntroActivity.class);
        CheckBox terms = intro.findViewById(R.id.activity_intro_cb_tnc);
        View cont = intro.findViewById(R.id.activity_intro_continue);
        terms.setChecked(false);
        cont.performClick();
        // Alpha 0.4 is how continue shows that it is disabled.
        assertEquals(0.4f, cont.getAlpha(), 0.01f);
        // An empty frame means no progress view was added, so appInit never started.
        assertEquals("no progress, no appInit", 0, ((ViewGroup) intro.findViewById(R.id.activity_introFrame_layout)).getChildCount());
        // Unchecked while appInit is under way: its answer is stored but routes nowhere.
        terms.setChecked(true);
        cont.performClick();
        terms.setChecked(false);
        // The appInit answer is the thing that stores otpVendor; settle then gives the app time to
        // route anywhere it would.
        idleUntil(() -> !prefs.getOtpVendor().isEmpty());
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void verifyNeedsSevenCharactersWithoutPlus() {
        LoginActivity login = launch(LoginActivity.class);
        TextView number = login.findViewById(R.id.activity_loginEt_phoneNumber);
        View verify = login.findViewById(R.id.activity_login_btnverify);
        number.setText("987654");
        // With six characters the button has no listener at all, so a press does nothing.
        assertFalse(verify.hasOnClickListeners());
        // Nine characters are long enough, but the leading plus makes verify show the plus dialog
        // and the invalid toast.
        number.setText("+91987654");
        verify.performClick();
        assertEquals(login.getString(R.string.number_invalid_plus), dialogMessage());
        assertEquals(login.getString(R.string.invalid_num), ShadowToast.getTextOfLatestToast());
        settle();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shortOrWrongOtpIsRefused() {
        OtpActivity otp = toOtp(toLogin());
        TextView code = otp.findViewById(R.id.activity_otpEt_otp);
        // Three digits are refused before anything is sent.
        code.setText("123");
        otp.findViewById(R.id.activity_otpBtn_verify).performClick();
        assertEquals(otp.getString(R.string.invalid_otp), dialogMessage());
        ShadowDialog.getLatestDialog().dismiss();
        // Picks a four-digit code that is sure to differ from the one the server sent.
        code.setText("0000".equals(server.lastOtp(NUM)) ? "1111" : "0000");
        otp.findViewById(R.id.activity_otpBtn_verify).performClick();
        // The server's refusal message is shown as it arrives.
        assertEquals("The OTP you entered is incorrect", dialogMessage());
        assertEquals(User_State.NONE, AppHelper.getInstance().getUserState());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void offlineOtpVerifySendsNothing() {
        OtpActivity otp = toOtp(toLogin());
        // With no active network the app treats itself as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ((TextView) otp.findViewById(R.id.activity_otpEt_otp)).setText(server.lastOtp(NUM));
        otp.findViewById(R.id.activity_otpBtn_verify).performClick();
        assertEquals(otp.getString(R.string.no_internet_connection), dialogMessage());
        settle();
        assertEquals("no accountInit", User_State.NONE, AppHelper.getInstance().getUserState());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void germanSimSendsItsCallingCodeToAppInit() {
        // Overrides the Indian SIM set up before the test.
        sim().setSimCountryIso("de");
        launch(SplashActivity.class);
        nextActivity(IntroActivity.class).findViewById(R.id.activity_intro_continue).performClick();
        assertEquals("Germany (+49)", selectedCountry(nextActivity(LoginActivity.class)));
        assertEquals("+49", prefs.getCountryCode());
    }

    @Test
    public void failedAppInitShowsItsReason() {
        // No SIM country and a locale without one: no calling code to send.
        sim().setSimCountryIso("");
        // A locale with no country, so neither source yields a calling code.
        Locale.setDefault(Locale.ENGLISH);
        launch(SplashActivity.class);
        IntroActivity intro = nextActivity(IntroActivity.class);
        intro.findViewById(R.id.activity_intro_continue).performClick();
        // The dialog shows the reason text from the failed appInit answer.
        assertTrue(dialogMessage().startsWith("We could not tell your country"));
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals("progress hidden", 0, ((ViewGroup) intro.findViewById(R.id.activity_introFrame_layout)).getChildCount());
    }

    @Test
    public void introShownWithoutTheSplashSendsTheSimsCallingCode() {
        // as when Android brings the intro back after the app's process was ended
        launch(IntroActivity.class).findViewById(R.id.activity_intro_continue).performClick();
        // Without the splash, the intro still derives the calling code from the SIM.
        nextActivity(LoginActivity.class);
        assertEquals("+91", prefs.getCountryCode());
    }

    @Test
    public void verifyAfterAnOfflineLaunchFetchesTheVendorThenSendsTheOtp() {
        // Sets the country code up front, since no splash or intro runs before this login.
        AppHelper.getInstance().setCountryCode();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so that the online network can be restored after the offline launch.
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LoginActivity login = launch(LoginActivity.class);
        // Login started offline, so the verify inside toOtp has to fetch the OTP vendor before
        // sending the code.
        shadowOf(cm).setActiveNetworkInfo(online);
        toOtp(login);
        assertEquals("standin-sms", prefs.getOtpVendor());
    }

    @Test
    public void loginPreselectsStoredElseSimCallingCode() {
        // A stored calling code takes priority over the SIM's.
        prefs.setCallingCode("44");
        assertEquals("United Kingdom (+44)", selectedCountry(launch(LoginActivity.class)));
        // With the stored code emptied, login falls back to the SIM's India.
        prefs.setCallingCode("");
        AppHelper.getInstance().setCountryCode();
        assertEquals("India (+91)", selectedCountry(launch(LoginActivity.class)));
    }

    private static String selectedCountry(LoginActivity login) {
        // The first text in the spinner's selected row is the country label.
        return texts(((Spinner) login.findViewById(R.id.flags_spinner)).getSelectedView()).get(0);
    }

    private ShadowTelephonyManager sim() {
        return shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
    }

    /** Lets the app run for a while, so anything it would start has started. */
    private static void settle() {
        // Half a second of wall-clock time, during which idleUntil keeps running the app's queued
        // work.
        long end = System.currentTimeMillis() + 500;
        idleUntil(() -> System.currentTimeMillis() > end);
    }

    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private LoginActivity toLogin() {
        launch(SplashActivity.class);
        nextActivity(IntroActivity.class).findViewById(R.id.activity_intro_continue).performClick();
        return nextActivity(LoginActivity.class);
    }

    /** The SIM's India is preselected and stored as the calling code. */
    private OtpActivity toOtp(LoginActivity login) {
        // Waits until login has stored India's code, so the typed number is normalized as 91 plus
        // the digits after the leading zero.
        idleUntil(() -> "91".equals(prefs.getCallingCode()));
        ((TextView) login.findViewById(R.id.activity_loginEt_phoneNumber)).setText("09876543210");
        login.findViewById(R.id.activity_login_btnverify).performClick();
        return nextActivity(OtpActivity.class);
    }
}
