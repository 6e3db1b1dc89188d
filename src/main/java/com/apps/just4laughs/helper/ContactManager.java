/*
 * Reads the device address book through the Contacts content provider into one shared,
 * process-wide list of Contacts, each holding its phone numbers with duplicates removed and a
 * readable type label. readContacts checks the contacts permission on API 23 and later and then
 * calls permissionGranted, which clears and refills the list and sets AppHelper's isReadingcontact
 * flag for the duration of the read. When the current context is ContactActivity,
 * permissionGranted also dismisses that activity's dialog and refreshes ContactsFragment.
 * getAllContact hands out that same list without re-reading, getContactbyNumber resolves one
 * number to a display name, and getContacts appends rows from a single phone-table query to the
 * same list.
 */
package com.apps.just4laughs.helper;

import android.Manifest;
import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.util.Log;

import com.apps.just4laughs.activities.ContactActivity;
import com.apps.just4laughs.fragment.ContactsFragment;
import com.apps.just4laughs.models.Contacts;
import com.apps.just4laughs.models.MultipleContactInfo;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Eager singleton: the one instance is built when the class loads, and every caller shares its
 * contactList.
 */
public class ContactManager {

    private final String TAG = "ContactManager::";
    private static final ContactManager contactManager = new ContactManager();
    /**
     * Reused across reads: permissionGranted clears it in place rather than replacing it, so a
     * reference obtained from getAllContact sees each refill.
     */
    private final ArrayList<Contacts> contactList;

    private ContactManager() {
        contactList = new ArrayList<>();
    }

    public static ContactManager getInstance() {
        return contactManager;
    }

    /**
     * Returns the live list, not a copy; it is empty until a read has run and changes while a read
     * is in progress.
     */
    public ArrayList<Contacts> getAllContact() {
        return contactList;
    }

    /**
     * Returns null on API 23 or later when neither READ_CONTACTS nor WRITE_CONTACTS is granted, so
     * callers must handle null rather than an empty list; below API 23 permissions are granted at
     * install time, so it reads directly.
     */
    public ArrayList<Contacts> readContacts() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (FacebookSdk.getApplicationContext().checkSelfPermission(Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED ||
                    FacebookSdk.getApplicationContext().checkSelfPermission(Manifest.permission.WRITE_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
                return permissionGranted();
            } else {
                return null;
            }
        } else {
            return permissionGranted();
        }
    }

    /**
     * Runs all provider queries synchronously on the calling thread and returns the same shared
     * list after refilling it.
     */
    public ArrayList<Contacts> permissionGranted() {

        DebugLogManager.getInstance().logsForDebugging(TAG, "Contact read start");
        AppHelper.getInstance().isReadingcontact = true;
        AppSharedPrefs.getInstance().getIsContactSynced();
        if (contactList != null) {
            contactList.clear();
        }

        ContentResolver cr = null;
        if (MyAppContext.getInstance() != null) {
            cr = MyAppContext.getInstance().getContentResolver();
        }

        // Sorting on upper(display_name) makes the order case-insensitive, so "alice" and "Bob"
        // interleave alphabetically instead of all capitalised names coming first.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, "upper(display_name) ASC");

        if ((cur != null ? cur.getCount() : 0) > 0) {
            while (cur != null && cur.moveToNext()) {

                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

                // Contacts whose HAS_PHONE_NUMBER is 0 are skipped entirely, so the list holds
                // only entries with at least one phone row.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {

                    Contacts contacts = new Contacts();
                    contacts.setContactId(id);
                    contacts.setName(name);

                    // One extra query per contact for its phone rows, filtered by CONTACT_ID, so
                    // the cost grows with the number of contacts that have phones.
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);

                    ArrayList<MultipleContactInfo> multipleContactInfoList = new ArrayList<>();
                    // Holds the numbers already added for this contact, compared after
                    // formattedNumber is applied, so duplicates are judged on the formatted form.
                    HashSet<String> phoneSet = new HashSet<>();

                    while (pCur != null && pCur.moveToNext()) {

                        String phone = "";
                        MultipleContactInfo multipleContactInfo = new MultipleContactInfo();

                        phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                        if (phone != null && !phone.isEmpty()) {
                            phone = AppHelper.getInstance().formattedNumber(phone);
                        }

                        // A null or empty number skips formatting but still passes through this
                        // check, so at most one such entry is kept per contact.
                        if (!phoneSet.contains(phone)) {

                            phoneSet.add(phone);
                            multipleContactInfo.setNumber(phone);

                            String numberLabel = "";

                            // Any type other than home, mobile, work, work fax and home fax,
                            // custom labels included, falls to the Other label.
                            int type = pCur.getInt(pCur.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.TYPE));
                            switch (type) {
                                case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                                    numberLabel = "Home";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                                    numberLabel = "Mobile";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                                    numberLabel = "Work";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                                    numberLabel = "Work Fax";
                                    break;
                                case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                                    numberLabel = "Home Fax";
                                    break;
                                default:
                                    numberLabel = "Other";
                                    break;
                            }

                            multipleContactInfo.setNumberType(numberLabel);
                            multipleContactInfoList.add(multipleContactInfo);
                        }
                    }

                    contacts.setList(multipleContactInfoList);
                    // Set to false once for every contact that has phones; when no contact
                    // qualifies, the stored flag is left untouched.
                    AppSharedPrefs.getInstance().setIsContactRefreshRequired(false);
                    contactList.add(contacts);
                    pCur.close();

                }
            }
        }
        if (cur != null) {
            cur.close();
        }

        // Reset before returning so that other code reading the flag sees the read as finished.
        AppHelper.getInstance().isReadingcontact = false;
        // The UI is only touched when the app context is a ContactActivity, and the fragment is
        // only refreshed when at least one contact was read.
        if (MyAppContext.getInstance() instanceof ContactActivity) {
            ContactActivity.getInstance().dismiss();
            if (ContactActivity.getInstance() != null && contactList.size() > 0) {
                DebugLogManager.getInstance().logsForDebugging(TAG, "Contact size:: " + contactList.size());
                if (ContactsFragment.getInstance() != null) {
                    ContactsFragment.getInstance().refreshlist();
                }
            }
        }

        Log.i(TAG, "Contact read finish");
        return contactList;
    }

    /**
     * Returns an empty string when no contact matches or no cursor comes back; only the first
     * matching row's name is used.
     */
    public String getContactbyNumber(String phoneNumber) {

        String name = "";

        Uri uri = null;
        String[] projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};

        // The number is URI-encoded so that characters such as + or # stay inside the appended
        // path segment.
        uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                Uri.encode(phoneNumber));

        Cursor cursor = MyAppContext.getInstance().getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {

            if (cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                Log.v(TAG, "Started uploadcontactphoto: Contact Found @ " + phoneNumber);
                Log.v(TAG, "Started uploadcontactphoto: Contact name  = " + name);
            } else {
                Log.v(TAG, "Contact Not Found @ " + phoneNumber);
            }
            cursor.close();
        }
        return name;
    }
    
    /**
     * Fills the shared list from one query on the phone table, one Contacts entry per phone row,
     * so a person with two numbers appears twice; the list is not cleared first, so running this
     * after permissionGranted appends to its results.
     */
    public void getContacts(){
        
       String[] projection    = new String[] {
                ContactsContract.CommonDataKinds.Phone._ID, 
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
                ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER
        };
        
        Uri contactUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
        String[] projectionPhone = {
            ContactsContract.CommonDataKinds.Phone.NUMBER,
            ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
            ContactsContract.CommonDataKinds.Phone._ID, 
            ContactsContract.Contacts._ID
            };
        
        // The selection is the bare column name, which SQLite treats as true for any nonzero
        // value, keeping rows whose HAS_PHONE_NUMBER is nonzero.
        String selection       = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER; 

        String order = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC";
        long start = SystemClock.uptimeMillis();

        Cursor c =    MyAppContext.getInstance().getContentResolver().query(
                contactUri,
                projectionPhone,
                selection,
                null,
                order);

        c.moveToFirst();
        while (!c.isAfterLast()) {
            String number = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
            String name   = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)); 
            // This id is the phone data row's _ID, not the contact id that permissionGranted
            // stores.
            String id   = c.getString(c.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID));
            
            Contacts contacts = new Contacts();
            contacts.setContactId(id);
            contacts.setName(name);
            // Only the number is set here; no type label is attached, unlike in permissionGranted.
            MultipleContactInfo multipleContactInfo = new MultipleContactInfo();
            ArrayList<MultipleContactInfo> list=new ArrayList<>();
            multipleContactInfo.setNumber(number);
            list.add(multipleContactInfo);
            contacts.setList(list);
            contactList.add(contacts);
            c.moveToNext();
        }
        c.close();
        DebugLogManager.getInstance().logsForDebugging(TAG, "Contacts -" + contactList.size());
        // Elapsed uptime in milliseconds covering the query and the loop, logged under the END
        // tag.
        long finish = SystemClock.uptimeMillis();
        long time = finish - start;
        DebugLogManager.getInstance().logsForDebugging("END", "TimeForContacts " + time + " ms");
        
    }
}
