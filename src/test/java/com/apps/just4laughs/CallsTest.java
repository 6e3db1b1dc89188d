/*
 * Drives the calling screen and the home screen's echo test end to end against the StandInServer.
 * Each test first registers a fixed user through home(), which calls the server's OTP and account
 * endpoints, stores the result in AppSharedPrefs and opens HomeActivity, then picks a voice and
 * opens CallingActivity through dialing(). Assertions read views, the shadow AudioManager, the
 * recents table and the server's balance and error records, always waiting with idleUntil because
 * call events arrive from background threads. Most tests end by declining and awaiting the
 * HomeActivity that the calling screen opens.
 */
package com.apps.just4laughs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.apps.just4laughs.Service.KillNotificationService;
import com.apps.just4laughs.activities.CallingActivity;
import com.apps.just4laughs.activities.ContactActivity;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.activities.RechargeActivity;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.models.Recents;
import com.apps.just4laughs.models.Voices;
import com.apps.just4laughs.utils.ApiClient;
import com.apps.just4laughs.utils.ApiInterface;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.List;

import me.crosswall.lib.coverflow.core.PagerContainer;

/** Calls over SIP against the calling-server stand-in: the calling screen and the echo test. */
public class CallsTest extends AppTestBase {
    /**
     * Calling code "91" followed by the national number "9876543210" that home() registers; the
     * server's balance, OTP and error records are read under this key.
     */
    private static final String NUM = "919876543210";

    @Test
    public void knownVoiceConnectsTimesAndDeclineSavesRecent() throws Exception {
        HomeActivity home = home();
        // The first voice page's call button must open ContactActivity; popping that intent here
        // also keeps it from being taken for a later activity.
        firstPage(home).findViewById(R.id.voice_call_ll).performClick();
        assertEquals(ContactActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        CallingActivity calling = dial();
        TextView timer = calling.findViewById(R.id.callTimer);
        // The first tick proves the timer runs, which needs the app-visibility dispatch done in
        // dialing().
        idleUntil(() -> timer.getText().toString().equals("00:00:01"));
        assertEquals(View.GONE, calling.findViewById(R.id.trans_layer).getVisibility());
        assertEquals(View.GONE, calling.findViewById(R.id.calling_txt).getVisibility());
        assertTrue(calling.findViewById(R.id.callMute).hasOnClickListeners());

        calling.findViewById(R.id.callDecline).performClick();
        // Index 0 is read as the newest recent; the wait ends once its duration has been set.
        idleUntil(() -> JustForLaughsData.instance().getAllRecents().get(0).getDuration() != null);
        Recents recent = JustForLaughsData.instance().getAllRecents().get(0);
        // Name and shown number come from the "name" and "displaynumber" extras set in dialing(),
        // not from the dialled "number".
        assertEquals("Bob", recent.getUserName());
        assertEquals("09812345678", recent.getMsisdn());
        // The timer reached 00:00:01, so the duration should read between "1 secs" and "9 secs";
        // the actual text is the failure message.
        assertTrue(recent.getDuration(), recent.getDuration().matches("[1-9] secs"));
        assertEquals(4, server.balanceMinutes(NUM)); // the BYE reached the calling server
        assertFalse(calling.findViewById(R.id.callMute).hasOnClickListeners()); // controls off again
        // Pops and brings up the home screen the calling screen opens after the call.
        nextActivity(HomeActivity.class);
    }

    @Test
    public void unknownShortCodeEndsWithNumberNotFound() throws Exception {
        home();
        // A voice whose short_code the server has no entry for. Gson's fromJson(String) parses
        // leniently, so the single quotes and unquoted keys are accepted.
        AppHelper.getInstance().setSelectedVoice(new Gson().fromJson("{code:'ghost',short_code:'99',name:'Ghost'}", Voices.class));
        CallingActivity calling = dial();
        TextView status = calling.findViewById(R.id.calling_txt);
        idleUntil(() -> status.getText().toString().equals(calling.getString(R.string.no_incorrect)));
        // The server's error record can arrive after the screen has changed, so it is awaited on
        // its own.
        idleUntil(() -> !server.callErrors().isEmpty());
        assertEquals("Not Found", server.callErrors().get(0).get("message").getAsString());
        // The timer stays hidden because the call never connected.
        assertEquals(View.GONE, calling.findViewById(R.id.callTimer).getVisibility());
        nextActivity(HomeActivity.class);
    }

    @Test
    public void spentBalanceShowsRechargeAlertWithoutCalling() throws Exception {
        home();
        // Index 1 is a voice that connects in the other tests, so only the zero balance below can
        // stop this call.
        AppHelper.getInstance().setSelectedVoice(JustForLaughsData.instance().getAllVoices().get(1));
        server.setBalanceMinutes(NUM, 0);
        CallingActivity calling = dial();
        assertEquals("Your prank minutes are used up. Recharge to keep pranking!", dialogMessage());
        // A second of idling gives any call attempt time to reach the server before checking that
        // none was made.
        idleFor(1000);
        assertTrue(server.callErrors().isEmpty()); // a call would have been refused (402) and reported
        assertFalse(calling.isFinishing());
        // Drains earlier starts so nextActivity below sees only the activity the dialog's button
        // opens.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(nextActivity(RechargeActivity.class) != null && calling.isFinishing());
    }

    @Test
    public void echoTestConnectsAndStops() throws Exception {
        HomeActivity home = home();
        // The first page's test button runs the echo test inside HomeActivity's bottom sheet; no
        // new screen starts.
        firstPage(home).findViewById(R.id.voice_testll).performClick();
        assertTrue(AppHelper.getInstance().isEcho());
        TextView title = home.findViewById(R.id.bottomsheet_title_tv), button = home.findViewById(R.id.bottomsheet_bottomtesttv);
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottomvoicetestlayout).getVisibility());
        // After the speak title shows, the animation must be visible, the progress hidden and the
        // speaker on.
        idleUntil(() -> title.getText().toString().equals(home.getString(R.string.speak)));
        assertEquals(View.VISIBLE, home.findViewById(R.id.bottomsheet_sound_gif).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.bottomsheetBottom_progress).getVisibility());
        assertTrue(audio().isSpeakerphoneOn());

        assertEquals(home.getString(R.string.stop), button.getText().toString());
        // isEcho turns false at once, but the server sees the hang-up later, hence the wait below.
        home.findViewById(R.id.bottomsheet_bottomtestiv).performClick();
        assertFalse(AppHelper.getInstance().isEcho());
        idleUntil(() -> server.balanceMinutes(NUM) == 4); // hung up: the BYE counted the minute
        // The button text is back to test_bottom once the test has stopped.
        assertEquals(home.getString(R.string.test_bottom), button.getText().toString());
    }

    @Test
    public void holdMuteAndSpeakerToggleWhatTheyName() throws Exception {
        home();
        AppHelper.getInstance().setSelectedVoice(JustForLaughsData.instance().getAllVoices().get(1));
        CallingActivity calling = dial();
        ImageView hold = calling.findViewById(R.id.callHold), mute = calling.findViewById(R.id.callMute),
                speaker = calling.findViewById(R.id.callSpeaker);
        TextView status = calling.findViewById(R.id.calling_txt);
        // Mute gets its click listener only while connected (the first test sees it removed after
        // hang-up), so its listener marks the connection.
        idleUntil(mute::hasOnClickListeners); // connected

        hold.performClick();
        // Hold must show the status line with the on_hold text and switch to the active drawable.
        idleUntil(() -> status.getVisibility() == View.VISIBLE && status.getText().toString().equals(calling.getString(R.string.on_hold)));
        assertEquals(R.drawable.call_hold_active, icon(hold));
        idleFor(1000); // the server's answer to the hold re-INVITE
        hold.performClick();
        idleUntil(() -> status.getVisibility() == View.GONE);
        assertEquals(R.drawable.call_hold, icon(hold));

        mute.performClick();
        // Mute and speaker act on the shared AudioManager straight away, so they are checked
        // without waiting; each tap toggles both the setting and the icon.
        assertTrue(audio().isMicrophoneMute());
        assertEquals(R.drawable.call_mute_active, icon(mute));
        mute.performClick();
        assertFalse(audio().isMicrophoneMute());
        assertEquals(R.drawable.call_mute, icon(mute));

        speaker.performClick();
        assertTrue(audio().isSpeakerphoneOn());
        assertEquals(R.drawable.call_speaker_active, icon(speaker));
        speaker.performClick();
        assertFalse(audio().isSpeakerphoneOn());
        assertEquals(R.drawable.call_speaker, icon(speaker));

        calling.findViewById(R.id.callDecline).performClick();
        nextActivity(HomeActivity.class);
    }

    @Test
    public void tappingAVoicePageDuringTheCallSelectsIt() throws Exception {
        home();
        List<Voices> voices = JustForLaughsData.instance().getAllVoices();
        AppHelper.getInstance().setSelectedVoice(voices.get(0));
        CallingActivity calling = dial();
        idleUntil(calling.findViewById(R.id.callMute)::hasOnClickListeners); // connected
        // The ViewPager sits inside a PagerContainer, and its children are only the pages
        // currently attached, so the fourth voice's page is found by its name text rather than by
        // child index.
        ViewPager pager = ((PagerContainer) calling.findViewById(R.id.voice_pager_container)).getViewPager();
        View fourth = null;
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (voices.get(3).getName().equals(((TextView) pager.getChildAt(i).findViewById(R.id.item_callingTv_name)).getText().toString())) {
                fourth = pager.getChildAt(i);
            }
        }
        fourth.performClick();
        // The click handler updates AppHelper's selectedVoice; once it holds the fourth voice's
        // code, the pager must show item 3.
        idleUntil(() -> voices.get(3).getCode().equals(AppHelper.getInstance().selectedVoice.getCode()));
        assertEquals(3, pager.getCurrentItem());
        calling.findViewById(R.id.callDecline).performClick();
        nextActivity(HomeActivity.class);
    }

    @Test
    public void callScreenDestroyedDuringTheCallHangsUpAndOpensNothing() throws Exception {
        home();
        AppHelper.getInstance().setSelectedVoice(JustForLaughsData.instance().getAllVoices().get(1));
        ActivityController<CallingActivity> calling = dialing();
        idleUntil(calling.get().findViewById(R.id.callMute)::hasOnClickListeners); // connected
        // Drains earlier starts so the final assertNull sees only activities started after the
        // screen is destroyed.
        while (shadowOf(app).getNextStartedActivity() != null) { }
        // Takes the screen through the rest of its lifecycle as Android does when it closes,
        // without tapping decline.
        calling.pause().stop().destroy();
        idleUntil(() -> server.balanceMinutes(NUM) == 4); // hung up: the BYE counted the minute
        idleFor(6000); // past the calling screen's wait before it opens home
        // Nothing may be started once the screen is gone.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /** A user registered at the stand-in (getOtp, accountInit), stored as the OTP screen stores it, on HomeActivity. */
    private HomeActivity home() throws IOException {
        // Synchronous calls through the app's own ApiClient, so requests go to the StandInServer
        // at the configured base URL.
        ApiInterface api = ApiClient.getClient().create(ApiInterface.class);
        JsonObject otp = new JsonObject();
        // getOtp takes the national number and the calling code apart, while accountInit takes
        // NUM, the two joined; both carry the number Base64-encoded without line breaks.
        otp.addProperty("msisdn", Base64.encodeToString("9876543210".getBytes(), Base64.NO_WRAP));
        otp.addProperty("cc_code", "91");
        api.getOtp(otp).execute();
        JsonObject init = new JsonObject();
        init.addProperty("msisdn", Base64.encodeToString(NUM.getBytes(), Base64.NO_WRAP));
        // Reads back the OTP the server issued for NUM, so no message has to be received.
        init.addProperty("otp", server.lastOtp(NUM));
        JsonObject body = api.accountInit(init).execute().body();
        AppSharedPrefs prefs = AppSharedPrefs.getInstance();
        prefs.setUserId(body.get("userId").getAsString());
        prefs.setNormalizedNum(NUM);
        prefs.setCallingCode("91");
        Gson gson = new Gson();
        // Round-tripping through the Appconfigurations model keeps only the fields that model
        // declares, as Gson drops the rest.
        prefs.setAppConfiguration(gson.toJson(gson.fromJson(body.get("app_configurations"), Appconfigurations.class)));
        AppHelper.getInstance().setUserState(AppHelper.User_State.REGISTERED);
        HomeActivity home = launch(HomeActivity.class);
        // Waits for all four voices before tests pick them by index 0 to 3.
        idleUntil(() -> JustForLaughsData.instance().getAllVoices().size() == 4);
        assertEquals(4, ((ViewGroup) home.findViewById(R.id.viewPagerCountDots)).getChildCount()); // a dot a voice
        return home;
    }

    /** The calling screen as ContactActivity opens it for a typed national number (its bound service served as Android would). */
    private CallingActivity dial() {
        return dialing().get();
    }

    private ActivityController<CallingActivity> dialing() {
        Intent kill = new Intent(app, KillNotificationService.class);
        // Registers the service's binder for this intent so the calling screen's bindService
        // connects at once, as the platform would.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(kill, kill.getComponent(),
                Robolectric.buildService(KillNotificationService.class, kill).create().get().onBind(kill));
        ActivityController<CallingActivity> calling = Robolectric.buildActivity(CallingActivity.class, new Intent(app, CallingActivity.class)
                .putExtra("number", "919812345678").putExtra("name", "Bob").putExtra("displaynumber", "09812345678")).setup();
        // Robolectric leaves the window's app visibility off (so a Chronometer never ticks); Android turns it on once shown.
        ReflectionHelpers.callInstanceMethod(calling.get().getWindow().getDecorView().getViewRootImpl(), "dispatchAppVisibility",
                ReflectionHelpers.ClassParameter.from(boolean.class, true));
        return calling;
    }

    private static View firstPage(HomeActivity home) {
        ViewGroup pager = home.findViewById(R.id.voices_vp);
        // Pages are created after the adapter is set, so the first child is awaited.
        idleUntil(() -> pager.getChildCount() > 0);
        return pager.getChildAt(0);
    }

    private AudioManager audio() {
        return (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
    }

    private static int icon(ImageView view) {
        // getCreatedFromResId gives the resource the ImageView's drawable was loaded from, so
        // icons compare as R.drawable ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static void idleFor(long ms) {
        // Built on idleUntil, so its ten-second timeout caps the wait: idleFor(6000) fits, but a
        // value near 10000 would fail with "timed out".
        long end = System.currentTimeMillis() + ms;
        idleUntil(() -> System.currentTimeMillis() > end);
    }
}
