/*
 * App state and helpers for all screens, reached through one lazily created instance. User state,
 * language and country codes live in AppSharedPrefs and outlast the process. The selected voice
 * and sound, the echo flag and the screen flags live only in this object. The helpers cover
 * connectivity checks, calling codes from countries.json and the SIM, number formatting for SIP
 * addresses, bundled sounds, dialogs, progress views and the echo call through MyLinphoneManager.
 * They reach the application context through MyAppContext unless a screen is passed in.
 */
package com.apps.just4laughs.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.apps.just4laughs.BuildConfig;
import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.activities.IntroActivity;
import com.apps.just4laughs.linphone.MyLinphoneManager;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.models.Appconfigurations;
import com.apps.just4laughs.models.Country;
import com.apps.just4laughs.models.Message;
import com.apps.just4laughs.models.PackDesignModel;
import com.apps.just4laughs.models.Voices;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * App-wide state (the user state, the selected voice and background sound, screen flags) and the
 * helpers the screens share.
 */
public class AppHelper {

    private static final String TAG = "AppHelper::";
    /**
     * A path under the app's internal files directory, so no storage permission is needed;
     * soundFolder creates it on demand.
     */
    private static final String SOUND_FOLDER = ".just4laughs/Sounds";

    /**
     * Stored by name, so renaming a constant makes valueOf fail for a state already saved under
     * the old name.
     */
    public enum User_State {
        NONE, GUEST, REGISTERED
    }

    private static AppHelper instance;

    /**
     * Static, so it is shared by every screen and goes back to false only with a new process or
     * when code sets it.
     */
    public static boolean isLoginLater = false;
    private static boolean fromCallingActivity = false;

    /**
     * Kept only in memory and set to null by the remove-device dialog; startEcho does nothing
     * while selectedVoice is null.
     */
    public Voices selectedVoice;
    public Ambiences selectedbgsound;
    public String availablememory = "";
    /**
     * Country name by calling code with "+", e.g. "+44" to "United Kingdom"; filled by getCountries.
     */
    public final Map<String, String> getCountryNamebycode = new HashMap<>();
    /**
     * Plain flags with no logic here; screens read and set them, and each starts false in a new
     * process.
     */
    public boolean isLanguageChange = false;
    public boolean isLanguagePopUpShownOnce = false;
    public boolean isReadingcontact = false;
    public boolean isRunningCall = false;
    public boolean isClearSelection = false;
    public boolean showDiscountDialog = false;
    public boolean isSAuser = false;

    /**
     * Set to true by startEcho and left true until some caller clears it with setEcho.
     */
    private boolean echo = false;
    private Message callMessage;
    private String previousGoPayUrl = "";

    public static AppHelper getInstance() {
        if (instance == null) {
            instance = new AppHelper();
        }
        return instance;
    }

    private Context context() {
        return MyAppContext.getInstance();
    }

    /**
     * Kept in the stored settings, so the next launch routes on it. NONE until set.
     */
    public User_State getUserState() {
        String state = AppSharedPrefs.getInstance().getUserState();
        // valueOf throws IllegalArgumentException when the stored text is not exactly one of the
        // constant names.
        return state.isEmpty() ? User_State.NONE : User_State.valueOf(state);
    }

    public void setUserState(User_State state) {
        AppSharedPrefs.getInstance().setUserState(state.name());
    }

    public void setSelectedVoice(Voices voice) {
        selectedVoice = voice;
    }

    public void setSelectedBackgroundSound(Ambiences ambience) {
        selectedbgsound = ambience;
    }

    /**
     * This checks only that the active network reports itself connected; it does not prove the
     * internet can be reached.
     */
    public boolean isInternetOn() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public boolean isWorkingInternetPersent() {
        return isInternetOn();
    }

    public boolean checkMobileData() {
        ConnectivityManager cm = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Checks only the type, so an active mobile network counts even before it is connected.
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    /**
     * Returns "-" without a connection and "WIFI" on Wi-Fi; otherwise the mobile subtype picks the
     * label. Any subtype not listed, such as UMTS or HSPA, is reported as "3G".
     */
    public String getNetworkClass(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return "-";
        }
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return "WIFI";
        }
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "3G";
        }
    }

    public String getAppLanguageCode() {
        String code = AppSharedPrefs.getInstance().getlanguage();
        return code.isEmpty() ? "en" : code;
    }

    /**
     * The device's own language, whatever language the app shows.
     */
    public String getDevice_lang() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    /**
     * Reads the whole asset as UTF-8 in 4 KB chunks. On any failure it logs and returns "[]", so
     * list parsing yields an empty list rather than an exception.
     */
    private String readAsset(String assetName) {
        try (InputStream in = context().getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            DebugLogManager.getInstance().logsForError(TAG, "asset " + assetName + ": " + e.getMessage());
            return "[]";
        }
    }

    /**
     * Besides returning the list, it records each code-to-name pair in getCountryNamebycode. When
     * a code repeats, the last entry's name wins.
     */
    public ArrayList<Country> getCountries(String assetName) {
        ArrayList<Country> countries = new Gson().fromJson(readAsset(assetName), new TypeToken<ArrayList<Country>>() {
        }.getType());
        for (Country country : countries) {
            getCountryNamebycode.put(country.getCountry_code(), country.getCountry_name());
        }
        return countries;
    }

    /**
     * Returns the raw JSON text, or "[]" when the asset cannot be read; parsing is left to the
     * caller.
     */
    public String getLanguages(String assetName) {
        return readAsset(assetName);
    }

    /**
     * Stores the calling code ("+NN") of the SIM's country, or of the locale's country without a
     * SIM, looked up by country name in countries.json.
     */
    public void setCountryCode() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        String iso = tm != null ? tm.getSimCountryIso() : null;
        if (iso == null || iso.isEmpty()) {
            iso = Locale.getDefault().getCountry();
        }
        // The ISO code is turned into an English country name, for example "gb" gives "United
        // Kingdom". That name must match a country_name in countries.json, ignoring case.
        String countryName = new Locale("", iso).getDisplayCountry(Locale.ENGLISH);
        // The first matching entry wins; with no match, the stored code stays as it was.
        for (Country country : getCountries("countries.json")) {
            if (country.getCountry_name().equalsIgnoreCase(countryName)) {
                AppSharedPrefs.getInstance().setCountryCode(country.getCountry_code());
                return;
            }
        }
    }

    public String getCountryCode() {
        return AppSharedPrefs.getInstance().getCountryCode();
    }

    public String getCountryCodeWithoutPlus() {
        return getCountryCode().replace("+", "");
    }

    private String simOperator() {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm != null ? tm.getSimOperator() : null;
        // Never null: missing telephony or a missing operator gives an empty string.
        return operator == null ? "" : operator;
    }

    /**
     * The operator code is split after three characters, e.g. "40445" gives MCC "404" and
     * getPrimaryMnc gives "45". A code of three characters or fewer gives empty strings for both.
     */
    public String getPrimaryMcc() {
        String operator = simOperator();
        return operator.length() > 3 ? operator.substring(0, 3) : "";
    }

    public String getPrimaryMnc() {
        String operator = simOperator();
        return operator.length() > 3 ? operator.substring(3) : "";
    }

    public String getDeviceId() {
        return Settings.Secure.getString(context().getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public String getDeviceInfo() {
        // Manufacturer, model, the word "Android" and the release, joined by single spaces.
        return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " Android " + android.os.Build.VERSION.RELEASE;
    }

    public String getAppVersionName() {
        return BuildConfig.VERSION_NAME;
    }

    public String getAvailableInternalMemorySize() {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        // Integer division drops the remainder, e.g. 1,572,864,000 free bytes give "1500 MB"; the
        // text is also cached in availablememory.
        availablememory = (stat.getAvailableBytes() / (1024 * 1024)) + " MB";
        return availablememory;
    }

    public String convertStringtoBase64(String text) {
        // NO_WRAP keeps the result on one line, with no newline added every 76 characters.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    /**
     * Decodes a URL-encoded UTF-8 value, e.g. "%2B91" gives "+91".
     */
    public String convertUTF8ToString(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (Exception e) {
            return text;
        }
    }

    public static String removeZero(String number) {
        // Every leading zero is removed, e.g. "0098765" gives "98765", and a number made only of
        // zeros gives "".
        return number.replaceFirst("^0+", "");
    }

    /**
     * Drops the characters a phone number is written with, e.g. "+91 (98) 765-43.210" gives
     * "+919876543210".
     */
    public static String formattedNumber(String number) {
        return number.replaceAll("[\\s\\-().]", "");
    }

    /**
     * The number as the SIP address carries it: international numbers ("+" or "00") without the
     * prefix, national ones (with or without a leading 0) after the user's calling code.
     */
    public String getFormattedNumberForCall(String number) {
        if (number.startsWith("+")) {
            return number.substring(1);
        }
        if (number.startsWith("00")) {
            return number.substring(2);
        }
        // Example: calling code "+91" and "09876543210" give "919876543210". Spaces and dashes are
        // not removed here, so the number should already have passed through formattedNumber.
        String callingCode = AppSharedPrefs.getInstance().getCallingCode();
        if (callingCode.isEmpty()) {
            callingCode = getCountryCodeWithoutPlus();
        }
        return callingCode.replace("+", "") + removeZero(number);
    }

    public String hashmaptoJSON(HashMap<String, Object> map) {
        // Default Gson leaves out entries whose value is null.
        return new Gson().toJson(map);
    }

    /**
     * Pack cards cycle through three themes by position.
     */
    public PackDesignModel getPackTheme(int position) {
        int[][] themes = {
                {R.color.pack_theme_1, R.drawable.pack_theme_back_1, R.drawable.pack_theme_offer_1},
                {R.color.pack_theme_2, R.drawable.pack_theme_back_2, R.drawable.pack_theme_offer_2},
                {R.color.pack_theme_3, R.drawable.pack_theme_back_3, R.drawable.pack_theme_offer_3}};
        // The position is taken modulo the theme count, so positions 0, 3 and 6 share the first
        // theme and 4 takes the second.
        int[] theme = themes[position % themes.length];
        return new PackDesignModel(ContextCompat.getColor(context(), theme[0]), theme[1], theme[2]);
    }

    /**
     * The color is a color value, not a resource id; the corner radius of 24 is in pixels and is
     * not scaled for density.
     */
    public Drawable setRoundedBackGround(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(24f);
        return drawable;
    }

    private File soundFolder() {
        File folder = new File(context().getFilesDir(), SOUND_FOLDER);
        folder.mkdirs();
        return folder;
    }

    /**
     * The file in the given folder of the app's storage, or null when it is missing.
     */
    public File isFileExist(String name, String folder) {
        // Unlike getSoundFile, this neither creates the folder nor returns a file that does not
        // exist; folder is relative to the app's files directory.
        File file = new File(new File(context().getFilesDir(), folder), name);
        return file.exists() ? file : null;
    }

    public File getSoundFile(String name) {
        // Always returns a File, whether or not it exists, after making sure the folder is there.
        return new File(soundFolder(), name);
    }

    /**
     * Copies sounds bundled under assets/sounds into the sound folder, so they play offline.
     */
    public void copyAssets() {
        try {
            String[] names = context().getAssets().list("sounds");
            for (String name : names == null ? new String[0] : names) {
                File target = getSoundFile(name);
                // Existing files are skipped, so a bundled sound never overwrites one already
                // present, and repeated calls copy only what is missing.
                if (target.exists()) {
                    continue;
                }
                // Any exception ends the whole loop through the outer catch; the sounds after the
                // failing one are tried again on the next call.
                try (InputStream in = context().getAssets().open("sounds/" + name); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                    }
                }
            }
        } catch (Exception e) {
            DebugLogManager.getInstance().logsForError(TAG, "copyAssets: " + e.getMessage());
        }
    }

    public void showAlertDialog(Context context, String message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(context.getString(R.string.ok), (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Not cancelable, so OK is the only way out, and it always finishes the activity.
     */
    public void showAlertDialogWithFinishActivity(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), (dialog, which) -> {
                    dialog.dismiss();
                    activity.finish();
                })
                .show();
    }

    /**
     * OK clears the stored user data and starts the app again at the intro screen.
     */
    public void showRemoveDeviceDialog(String message, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(activity.getString(R.string.ok), (DialogInterface dialog, int which) -> {
                    dialog.dismiss();
                    AppSharedPrefs.getInstance().clearUserData();
                    // The SIM's calling code is not user data: the intro screen's appInit sends it.
                    setCountryCode();
                    setSelectedVoice(null);
                    setSelectedBackgroundSound(null);
                    Intent intent = new Intent(activity, IntroActivity.class);
                    // NEW_TASK with CLEAR_TASK removes every screen of the task, so Back cannot
                    // return to a screen of the removed user.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    activity.startActivity(intent);
                    activity.finish();
                })
                .show();
    }

    public void showDottedProgressBar(FrameLayout container, Activity activity) {
        // Replaces whatever the container holds with a single centered ProgressBar;
        // dismissDottedProgressBar empties the container again.
        container.removeAllViews();
        container.addView(new ProgressBar(activity), new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.CENTER));
        container.setVisibility(View.VISIBLE);
    }

    public void dismissDottedProgressBar(FrameLayout container) {
        container.removeAllViews();
        container.setVisibility(View.GONE);
    }

    public void hideSoftKeyboard(Activity activity) {
        // Does nothing when no view has focus, because the window token comes from the focused
        // view.
        View focus = activity.getCurrentFocus();
        if (focus != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
        }
    }

    public void hideKeyboard(Activity activity) {
        hideSoftKeyboard(activity);
    }

    /**
     * Calls the echo short code with the selected voice's short code; HomeActivity follows the
     * call's states.
     */
    public void startEcho() {
        Appconfigurations config = new Gson().fromJson(AppSharedPrefs.getInstance().getAppConfiguration(), Appconfigurations.class);
        // Returns with no effect when no voice is picked or no calling server is configured; the
        // echo flag is then left as it was.
        if (selectedVoice == null || config == null || config.getCalling_server_ip() == null) {
            return;
        }
        setEcho(true);
        // HomeActivity replaces whichever screen listened before, so the states of this call go
        // only to it.
        MyLinphoneManager.addCallStateListener(HomeActivity.getInstance());
        // For example, echo short code "77", voice short code "12" and port "5060" give
        // "sip:7712@" followed by the server address and ":5060".
        MyLinphoneManager.getInstance().makeCall("sip:" + config.getEcho_short_code() + selectedVoice.getShort_code()
                + "@" + config.getCalling_server_ip() + ":" + config.getCalling_server_port());
    }

    public boolean isEcho() {
        return echo;
    }

    public void setEcho(boolean echo) {
        this.echo = echo;
    }

    public void setCallMessage(Message message) {
        callMessage = message;
    }

    public String getPreviousGoPayUrl() {
        return previousGoPayUrl;
    }

    public void setPreviousGoPayUrl(String url) {
        previousGoPayUrl = url;
    }

    public static void setFromCallingActivity(boolean value) {
        fromCallingActivity = value;
    }
}
