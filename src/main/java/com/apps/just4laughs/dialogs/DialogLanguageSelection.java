/*
 * Lets the login screen switch language. The radio group starts on the code AppHelper reports.
 * Submit maps the checked button back to a code, logs it, saves it to AppSharedPrefs, then calls
 * LoginActivity.updateLanguage before closing. Each button sends its own Firebase event.
 */
package com.apps.just4laughs.dialogs;

import android.app.Dialog;
import android.view.Window;
import android.widget.RadioGroup;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.LoginActivity;
import com.apps.just4laughs.utils.AnalyticsConstant;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.DebugLogManager;
import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Login screen's language popup: English, Hindi or Bengali, the current one checked. Submit stores
 * the choice and has the login screen inflated again in it.
 */
public class DialogLanguageSelection extends Dialog {

    /**
     * Prefix for the debug log line written when submit is tapped.
     */
    private final String TAG = "DialogLanguageSelection::";

    public DialogLanguageSelection(LoginActivity context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_language_selection);
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        RadioGroup uiRg_languages = findViewById(R.id.dialog_languageRg_list);
        // Any code other than hi or bn, in any letter case, checks English.
        String current = AppHelper.getInstance().getAppLanguageCode();
        if (current.equalsIgnoreCase("hi")) {
            uiRg_languages.check(R.id.dialog_languageRb_hi);
        } else if (current.equalsIgnoreCase("bn")) {
            uiRg_languages.check(R.id.dialog_languageRb_bn);
        } else {
            uiRg_languages.check(R.id.dialog_languageRb_en);
        }

        findViewById(R.id.dialog_languageBtn_submit).setOnClickListener(v -> {
            int checked = uiRg_languages.getCheckedRadioButtonId();
            // An unchecked group returns -1 from getCheckedRadioButtonId, which falls through to
            // en.
            String langCode = checked == R.id.dialog_languageRb_hi ? "hi"
                    : checked == R.id.dialog_languageRb_bn ? "bn" : "en";
            DebugLogManager.getInstance().logsForDebugging(TAG, "langCode::" + langCode);
            firebaseAnalytics.logEvent(AnalyticsConstant.LOGIN_SCREEN_LANG_POPUP_SUBMIT, null);
            AppSharedPrefs.getInstance().setlanguage(langCode);
            context.updateLanguage();
            dismiss();
        });
        // Cancel only logs its event and closes; the stored language stays as it was.
        findViewById(R.id.dialog_languageBtn_cancel).setOnClickListener(v -> {
            firebaseAnalytics.logEvent(AnalyticsConstant.LOGIN_SCREEN_LANG_POPUP_CANCEL, null);
            dismiss();
        });
    }
}
