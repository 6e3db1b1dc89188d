/*
 * Keeps the app's SQLite store behind one lazily made instance built from the application context.
 * Voices, ambiences and emoticons are written through replaceRow as whole-object JSON under their
 * code, and read back through readAll in row order. Recents are spread over real columns and
 * rebuilt field by field. Every call gets the database from the helper on demand, and
 * SQLiteOpenHelper runs onCreate on the first open, so the tables exist before any read or write.
 */
package com.apps.just4laughs.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.models.Emoticon;
import com.apps.just4laughs.models.Recents;
import com.apps.just4laughs.models.Voices;
import com.apps.just4laughs.utils.MyAppContext;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's local store: the voices, ambiences and emoticons the server sends, kept as JSON rows
 * keyed by their code (a row sent again replaces the old one), and the recent calls, keyed by
 * their timestamp.
 */
public class JustForLaughsData extends SQLiteOpenHelper {

    private static final String DB_NAME = "just4laughs.db";
    /**
     * Schema version 1; onUpgrade does nothing, so raising this number leaves the existing tables
     * exactly as they are.
     */
    private static final int DB_VERSION = 1;
    private static final String TABLE_VOICES = "voices";
    private static final String TABLE_AMBIENCES = "ambiences";
    private static final String TABLE_EMOTICONS = "emoticons";
    private static final String TABLE_RECENTS = "recents";

    /**
     * Created on the first instance() call; the synchronized method keeps two threads from each
     * building one.
     */
    private static JustForLaughsData instance;
    private final Gson gson = new Gson();

    private JustForLaughsData(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * Builds the helper from MyAppContext's application context on the first call and returns that
     * same object on every later call.
     */
    public static synchronized JustForLaughsData instance() {
        if (instance == null) {
            instance = new JustForLaughsData(MyAppContext.getInstance().getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        for (String table : new String[]{TABLE_VOICES, TABLE_AMBIENCES, TABLE_EMOTICONS}) {
            // Each JSON table keys on code, so a second row with the same code conflicts and
            // replaceRow's CONFLICT_REPLACE puts it in place of the old one.
            db.execSQL("CREATE TABLE " + table + " (code TEXT PRIMARY KEY, json TEXT NOT NULL)");
        }
        // time_stamp is stored as TEXT and is the key, so two calls with the same timestamp keep a
        // single row.
        db.execSQL("CREATE TABLE " + TABLE_RECENTS + " (time_stamp TEXT PRIMARY KEY, msisdn TEXT, user_name TEXT,"
                + " duration TEXT, created_date TEXT, call_time TEXT, call_log_id TEXT, demo_call INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Serializes the whole item with Gson into the json column. On a code clash SQLite deletes the
     * old row before inserting the new one, so no duplicate codes ever exist.
     */
    private void replaceRow(String table, String code, Object item) {
        ContentValues values = new ContentValues();
        values.put("code", code);
        values.put("json", gson.toJson(item));
        getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Reads only the json column, ordered by rowid, and turns each row back into type with Gson.
     * An empty table gives an empty list, and try-with-resources closes the cursor even if parsing
     * throws.
     */
    private <T> List<T> readAll(String table, Class<T> type) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(table, new String[]{"json"}, null, null, null, null, "rowid")) {
            while (cursor.moveToNext()) {
                list.add(gson.fromJson(cursor.getString(0), type));
            }
        }
        return list;
    }

    public void setVoices(Voices voice) {
        replaceRow(TABLE_VOICES, voice.getCode(), voice);
    }

    public void setAmbiences(Ambiences ambience) {
        replaceRow(TABLE_AMBIENCES, ambience.getCode(), ambience);
    }

    public void setEmoticon(Emoticon emoticon) {
        replaceRow(TABLE_EMOTICONS, emoticon.getCode(), emoticon);
    }

    /**
     * A new list on each call, in the order the voices were stored.
     */
    public List<Voices> getAllVoices() {
        return readAll(TABLE_VOICES, Voices.class);
    }

    public List<Ambiences> getAllAmbiences() {
        return readAll(TABLE_AMBIENCES, Ambiences.class);
    }

    /**
     * Inserts the call, or updates it when a call with the same timestamp is stored already.
     */
    public void setRecent(Recents recent) {
        ContentValues values = new ContentValues();
        values.put("time_stamp", recent.getTimeStamp());
        values.put("msisdn", recent.getMsisdn());
        values.put("user_name", recent.getUserName());
        values.put("duration", recent.getDuration());
        values.put("created_date", recent.getCreatedDate());
        values.put("call_time", recent.getCallTime());
        values.put("call_log_id", recent.getCallLogId());
        // SQLite has no boolean column, so the flag is saved as 1 or 0 and turned back into a
        // boolean by getAllRecents.
        values.put("demo_call", recent.isDemoCall() ? 1 : 0);
        getWritableDatabase().insertWithOnConflict(TABLE_RECENTS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * The recent calls, newest first.
     */
    public List<Recents> getAllRecents() {
        List<Recents> list = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(TABLE_RECENTS, null, null, null, null, null,
                "CAST(time_stamp AS INTEGER) DESC")) {
            while (cursor.moveToNext()) {
                Recents recent = new Recents();
                // Columns are looked up by name, so the column order in onCreate does not matter;
                // getColumnIndexOrThrow throws if a column is missing.
                recent.setTimeStamp(cursor.getString(cursor.getColumnIndexOrThrow("time_stamp")));
                recent.setMsisdn(cursor.getString(cursor.getColumnIndexOrThrow("msisdn")));
                recent.setUserName(cursor.getString(cursor.getColumnIndexOrThrow("user_name")));
                recent.setDuration(cursor.getString(cursor.getColumnIndexOrThrow("duration")));
                recent.setCreatedDate(cursor.getString(cursor.getColumnIndexOrThrow("created_date")));
                recent.setCallTime(cursor.getString(cursor.getColumnIndexOrThrow("call_time")));
                recent.setCallLogId(cursor.getString(cursor.getColumnIndexOrThrow("call_log_id")));
                // Any stored value other than 1 reads back as false.
                recent.setDemoCall(cursor.getInt(cursor.getColumnIndexOrThrow("demo_call")) == 1);
                list.add(recent);
            }
        }
        return list;
    }

    public void deleteAllRecentLog() {
        // Empties only the recents table; voices, ambiences and emoticons stay.
        getWritableDatabase().delete(TABLE_RECENTS, null, null);
    }
}
