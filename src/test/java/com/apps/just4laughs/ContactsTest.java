/*
 * Robolectric tests that drive the contacts screen end to end: the contact list, the number
 * picker, the recents tab and the dialer keypad, each ending in a check of the intent that would
 * open the calling screen. FakeContacts stands in for the system contacts provider and records
 * every cursor it returns. registerContacts runs before each test: it clears that record,
 * registers the provider and saves "+91" as the calling code, which is why every expected call
 * number starts with 91. Lists and dialogs fill asynchronously, so the helpers poll the main
 * looper through idleUntil until the expected rows or dialogs appear.
 */
package com.apps.just4laughs;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.apps.just4laughs.Service.KillNotificationService;
import com.apps.just4laughs.activities.CallingActivity;
import com.apps.just4laughs.activities.ContactActivity;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.activities.IntroActivity;
import com.apps.just4laughs.activities.SplashActivity;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.utils.AppSharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class ContactsTest extends AppTestBase {

    /**
     * The device's contacts as the contacts provider answers ContactManager's three queries: only
     * with READ_CONTACTS granted, a number looked up through phone_lookup. Keeps each cursor it hands out.
     */
    public static class FakeContacts extends ContentProvider {
        /**
         * Rows are id, display name and has-phone flag. The third contact's flag is "0", so the
         * app must leave it out of the list. The first name is lower case, so a case-sensitive
         * sort would place it after the capitalised one.
         */
        static final Object[][] CONTACTS = {{"1", "bob", "1"}, {"2", "Alice", "1"}, {"3", "Carol", "0"}};
        /**
         * Rows are contact id, raw number and type. Contact 2 has two spellings of the same
         * national number, both with the digits 02223456789, and the app is expected to show them
         * once, under the first type seen (Home).
         */
        static final Object[][] PHONES = {{"1", "+91 98765-43210", Phone.TYPE_MOBILE}, {"2", "(022) 2345 6789", Phone.TYPE_HOME},
                {"2", "022-2345-6789", Phone.TYPE_WORK}, {"2", "+44 7700 900123", Phone.TYPE_WORK}, {"3", "555", Phone.TYPE_HOME}};
        /**
         * Static, so it spans provider instances. registerContacts clears it so each test checks
         * only the cursors it caused.
         */
        static final List<Cursor> CURSORS = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Throwing here is what the permission-denied keypad test relies on: the app must
            // place the call without any contacts query.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("READ_CONTACTS not granted");
            }
            List<String> path = uri.getPathSegments();
            // Evaluated before the branches, so every URI must have at least one path segment. A
            // phone_lookup URI carries the looked-up number as its last segment.
            boolean lookup = path.get(0).equals("phone_lookup");
            if (path.equals(asList("contacts"))) {
                MatrixCursor out = new MatrixCursor(new String[]{Contacts._ID, Contacts.DISPLAY_NAME, Contacts.HAS_PHONE_NUMBER});
                List<Object[]> rows = new ArrayList<>(asList(CONTACTS));
                // Rows are sorted only for this exact sort clause. Unsorted, the declared order
                // would list the lower-case name first and break the expected "Alice, bob" order.
                if ("upper(display_name) ASC".equals(sortOrder)) {
                    rows.sort(Comparator.comparing(r -> ((String) r[1]).toUpperCase()));
                }
                rows.forEach(out::addRow);
                CURSORS.add(out);
                return out;
            }
            // A lookup answers name then id. A phone query answers id, number and type, the same
            // order as the rows in PHONES.
            MatrixCursor out = new MatrixCursor(lookup ? new String[]{Contacts.DISPLAY_NAME, Contacts._ID}
                    : new String[]{Phone.CONTACT_ID, Phone.NUMBER, Phone.TYPE});
            for (Object[] phone : PHONES) {
                // Matching on digits alone lets keypad input 02223456789 find both "(022) 2345
                // 6789" and "022-2345-6789", giving two rows for contact 2. phone[0] is a
                // one-based id, so "2" reads CONTACTS[1].
                if (lookup && digits(phone[1]).equals(digits(uri.getLastPathSegment()))) {
                    out.addRow(new Object[]{CONTACTS[Integer.parseInt((String) phone[0]) - 1][1], phone[0]});
                } else if (!lookup && phone[0].equals(args[0])) {
                    out.addRow(phone);
                }
            }
            CURSORS.add(out);
            return out;
        }

        /**
         * Removes every non-digit, e.g. "+44 7700 900123" becomes "447700900123".
         */
        private static String digits(Object number) {
            return ((String) number).replaceAll("\\D", "");
        }

        /**
         * Only query is served; inserts, deletes and updates change nothing.
         */
        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void registerContacts() {
        FakeContacts.CURSORS.clear();
        // Registering under ContactsContract.AUTHORITY routes the contacts, phone and phone_lookup
        // URIs all to FakeContacts.
        Robolectric.setupContentProvider(FakeContacts.class, ContactsContract.AUTHORITY);
        AppSharedPrefs.getInstance().setCallingCode("+91");
    }

    /** The next activity the app asks for, not brought up. */
    private Intent started() {
        // A one-element array, because the lambda can only capture an effectively final local; the
        // predicate stores each polled intent in it.
        Intent[] next = new Intent[1];
        // getNextStartedActivity removes the intent it returns, so each launch is seen by exactly
        // one started call.
        idleUntil(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    private static void assertCall(Intent call, String number, String name, String displayNumber) {
        assertEquals(CallingActivity.class.getName(), call.getComponent().getClassName());
        // The three extras are compared as one list, so a failure shows all of them at once.
        assertEquals(asList(number, name, displayNumber), asList(call.getStringExtra("number"),
                call.getStringExtra("name"), call.getStringExtra("displaynumber")));
    }

    private static RecyclerView contactList(ContactActivity activity) {
        RecyclerView list = activity.findViewById(R.id.fragment_contactsRv_list);
        // Two rows are expected: three contacts minus the one without a number.
        idleUntil(() -> list.getChildCount() == 2);
        return list;
    }

    @Test
    public void homeCallOpensContactsWhoseContactIsCalled() {
        // A new user reaches home as a guest the way the app makes one.
        ShadowTelephonyManager sim = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // SIM operator and country are set before the splash screen runs, so the app can create
        // the guest.
        sim.setSimOperator("40445");
        sim.setSimCountryIso("in");
        launch(SplashActivity.class);
        nextActivity(IntroActivity.class).findViewById(R.id.activity_intro_continue).performClick();
        HomeActivity home = nextActivity(HomeActivity.class);
        ViewPager voices = home.findViewById(R.id.voices_vp);
        idleUntil(() -> voices.findViewById(R.id.voice_call_ll) != null);
        voices.findViewById(R.id.voice_call_ll).performClick();
        ContactActivity contacts = nextActivity(ContactActivity.class);

        // Sorted without case, a contact without a number left out, numbers formatted and de-duplicated.
        RecyclerView list = contactList(contacts);
        // Each row yields its name and then its numbers. Spaces and punctuation are removed, the
        // two national spellings collapse into one Home entry, and the international work number
        // keeps its plus sign.
        assertEquals(asList("Alice", "Home: 02223456789\nWork: +447700900123", "bob", "Mobile: +919876543210"),
                texts(list));
        list.getChildAt(1).performClick();
        // The dialled number drops the plus sign; the display number keeps it.
        assertCall(started(), "919876543210", "bob", "+919876543210");

        // Several numbers: the one picked is called, a national one after the user's calling code.
        list.getChildAt(0).performClick();
        idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 0 is the home number. Its leading 0 is replaced by the calling code:
        // 02223456789 becomes 912223456789, while the display number keeps 02223456789.
        numbers.performItemClick(null, 0, 0);
        assertCall(started(), "912223456789", "Alice", "02223456789");
        // Every cursor handed out, including the per-contact phone queries, must have been closed
        // by the app.
        for (Cursor cursor : FakeContacts.CURSORS) {
            assertTrue(cursor.isClosed());
        }
    }

    @Test
    public void contactObserverIsRegisteredOnceAndReleasedAtDestroy() {
        ActivityController<ContactActivity> controller = Robolectric.buildActivity(ContactActivity.class).setup();
        contactList(controller.get());
        // Stopping and starting again must not register a second observer.
        controller.pause().stop().start().resume();
        assertEquals(1, shadowOf(app.getContentResolver()).getContentObservers(Contacts.CONTENT_URI).size());
        controller.pause().stop().destroy();
        assertTrue(shadowOf(app.getContentResolver()).getContentObservers(Contacts.CONTENT_URI).isEmpty());
    }

    /** Each call (number, name, display number) as the calling screen logs it offline: no balance request, no SIP call. */
    private void logCallsOffline(String[]... calls) throws InterruptedException {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the calling screen logs the call locally. The original network
        // info is restored at the end so the rest of the test is online again.
        shadowOf(cm).setActiveNetworkInfo(null);
        // Routes the calling screen's bindService for KillNotificationService to a binder from a
        // real service instance, so the bind succeeds.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, KillNotificationService.class),
                Robolectric.setupService(KillNotificationService.class).onBind(null));
        for (String[] call : calls) {
            Robolectric.buildActivity(CallingActivity.class, new Intent(app, CallingActivity.class)
                    .putExtra("number", call[0]).putExtra("name", call[1]).putExtra("displaynumber", call[2]))
                    .setup().pause().stop().destroy();
            // Advances the main looper clock by two seconds so work the calling screen delayed has
            // run before the next call.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            // Without this pause, two calls started within the same second would share a key.
            Thread.sleep(1100); // a recent is keyed by its start second (wall clock)
        }
        shadowOf(cm).setActiveNetworkInfo(network);
    }

    /** The Recents tab, once it lists the given number of calls. */
    private static RecyclerView recents(ContactActivity contacts, int calls) {
        contactList(contacts);
        ((ViewPager) contacts.findViewById(R.id.activity_contactVp_viewPager)).setCurrentItem(1);
        RecyclerView recents = contacts.findViewById(R.id.fragment_recentsRv_list);
        idleUntil(() -> recents.getChildCount() == calls);
        return recents;
    }

    @Test
    public void recentCallsListedNewestFirstCalledAgainAndCleared() throws Exception {
        // The second call has an empty name, so its row must show its display number instead.
        logCallsOffline(new String[]{"919876543210", "bob", "+919876543210"}, new String[]{"447700900123", "", "+447700900123"});
        ContactActivity contacts = launch(ContactActivity.class);
        RecyclerView recents = recents(contacts, 2);
        // Newest first; a call without a name shows its number; each with its date and time.
        assertEquals(asList("+447700900123", "bob"), asList(name(recents, 0), name(recents, 1)));
        // Child 1 is the older call; its second text must be a date in the form four-digit
        // year/two-digit month/two-digit day.
        assertTrue(texts(recents.getChildAt(1)).get(1).matches("\\d{4}/\\d{2}/\\d{2}"));

        recents.getChildAt(1).performClick();
        assertCall(started(), "919876543210", "bob", "+919876543210");

        contacts.findViewById(R.id.toolbarMenuImg).performClick();
        clickMenuItem(R.id.clearItem);
        idleUntil(() -> recents.getChildCount() == 0);
        // Clearing must empty the stored recents, not only the list view.
        assertTrue(JustForLaughsData.instance().getAllRecents().isEmpty());
        assertEquals(View.VISIBLE, contacts.findViewById(R.id.fragment_recentsTv_empty).getVisibility());
    }

    @Test
    public void nameWithAnApostropheIsListedAsCalled() throws Exception {
        // The apostrophe must survive storage and come back unchanged in the recents row.
        logCallsOffline(new String[]{"353861234567", "O'Neil", "+353861234567"});
        assertEquals("O'Neil", name(recents(launch(ContactActivity.class), 1), 0));
    }

    /** Taps an item of the popup menu showing now. */
    private void clickMenuItem(int id) {
        idleUntil(() -> shadowOf(app).getLatestPopupWindow() != null);
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        // Every item is checked, and the one whose id matches is clicked; if none matches, nothing
        // happens.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
                menu.performItemClick(null, i, id);
            }
        }
    }

    private static String name(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.recycler_recentTv_name)).getText().toString();
    }

    @Test
    public void keypadRefusesShortOwnAndOverlongNumbers() {
        // The registered user's own number, used below to trigger the call_same_number refusal.
        AppSharedPrefs.getInstance().setUserMsisdn("9876543210");
        ContactActivity contacts = launch(ContactActivity.class);
        contactList(contacts);
        contacts.findViewById(R.id.fab_keypad).performClick();
        View call = contacts.findViewById(R.id.dialercallbtn);

        // Four digits is too short to call: no launch and no alert.
        type(contacts, "0222");
        call.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        // Appending gives 02223456789, which the phone_lookup query resolves to the second
        // contact's name.
        type(contacts, "3456789");
        assertEquals("Alice", ((TextView) contacts.findViewById(R.id.contactnametv)).getText().toString());

        // A long press clears the whole typed number, not just one digit.
        contacts.findViewById(R.id.clearnumber).performLongClick();
        // The user's own number with a leading national 0 must still be recognised as the same
        // number.
        type(contacts, "09876543210");
        call.performClick();
        assertEquals(contacts.getString(R.string.call_same_number), dialogMessage());

        contacts.findViewById(R.id.clearnumber).performLongClick();
        // Sixteen digits are refused as an invalid number, and nothing is launched.
        type(contacts, "1234567890123456");
        call.performClick();
        assertEquals(contacts.getString(R.string.invalid_contact_num), dialogMessage());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void guestsTypedNumberIsCalled() {
        ContactActivity contacts = launch(ContactActivity.class);
        contactList(contacts);
        contacts.findViewById(R.id.fab_keypad).performClick();
        type(contacts, "9812345670");
        contacts.findViewById(R.id.dialercallbtn).performClick();
        // A guest's ten-digit number gets the 91 prefix; the name is empty because no contact has
        // these digits.
        assertCall(started(), "919812345670", "", "9812345670");
    }

    @Test
    public void typedNumberIsCalledWithoutAContactsLookupWhileTheirPermissionIsMissing() {
        // With the permission denied, any query would throw, so the call below proves no lookup
        // was made.
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS);
        ContactActivity contacts = launch(ContactActivity.class);
        contacts.findViewById(R.id.fab_keypad).performClick();
        type(contacts, "02223456789");
        contacts.findViewById(R.id.dialercallbtn).performClick();
        assertCall(started(), "912223456789", "", "02223456789");
    }

    private static void type(ContactActivity activity, String digits) {
        for (char c : digits.toCharArray()) {
            // Keypad buttons are found by resource name: "btnzero" for 0 and "btn" plus the digit
            // otherwise. Only the digits 0 to 9 have such buttons.
            String id = c == '0' ? "btnzero" : "btn" + c;
            activity.findViewById(activity.getResources().getIdentifier(id, "id", activity.getPackageName())).performClick();
        }
    }
}
