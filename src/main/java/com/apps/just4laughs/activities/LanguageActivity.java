/*
 * Lists the languages read from a bundled JSON file and lets the user save a new app language.
 * Each selection goes through languageChanged, which shows the Save action only when the choice
 * differs from the language active when the screen opened, and remembers that choice. Tapping Save
 * writes the code to shared preferences, raises the change flag on AppHelper, reports it to
 * analytics and closes the screen. A static reference lets other code reach the screen while it is
 * alive.
 */
package com.apps.just4laughs.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.just4laughs.R;
import com.apps.just4laughs.adapter.ChangeLangAdapter;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.EventTypeKeys;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.models.LanguageCodeModel;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.AppSharedPrefs;
import com.apps.just4laughs.utils.MyAppContext;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;

public class LanguageActivity extends AppCompatActivity {
    /**
     * Set in onCreate from the app language code. languageChanged compares against it without
     * regard to case.
     */
    public String currentLanguage = "";
    private RecyclerView uiRv_lang;
    /**
     * Holds the last selection that differed from currentLanguage. It stays null until then, and
     * while it is null a Save tap does nothing.
     */
    private LanguageCodeModel languageCodeModel;
    FirebaseAnalytics mFirebaseAnalytics;
    private AppCompatTextView uiToolbarTitle, uiToolbarActions;
    private TPartyAnalytics tpEventAnalytics;


    public LanguageActivity() {
    }

    /**
     * This holds the most recently created LanguageActivity. It is null until the first onCreate
     * runs, and it is cleared when that screen is destroyed.
     */
    private static LanguageActivity instance;

    private void setInstance(LanguageActivity instance) {
        LanguageActivity.instance = instance;
    }

    /**
     * Returns null before the first onCreate and after the registered screen is destroyed, so
     * callers must check for null.
     */
    public static LanguageActivity getInstance() {
        return instance;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language);
        // Registered before the list is built, so getInstance returns this screen while its
        // adapter is in use.
        setInstance(this);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());

        uiInitialize();
        AppEventAnalytics eventAnalytics = AppEventAnalytics.getInstance();
        tpEventAnalytics = TPartyAnalytics.getInstance();

        eventAnalytics.openScreen(EventTypeKeys.Screens.language);
        tpEventAnalytics.openScreen(EventTypeKeys.Screens.language);
        currentLanguage = AppHelper.getInstance().getAppLanguageCode();

        // get the lang array
        String jString = AppHelper.getInstance().getLanguages("languages.json");
        // The adapter gets this activity, the raw JSON text and the current code, which it can use
        // to mark the active language.
        ChangeLangAdapter langAdapter = new ChangeLangAdapter(this, jString, AppHelper.getInstance().getAppLanguageCode());
        LinearLayoutManager laManager = new LinearLayoutManager(getApplicationContext());
        uiRv_lang.setLayoutManager(laManager);
        uiRv_lang.setItemAnimator(new DefaultItemAnimator());
        uiRv_lang.setAdapter(langAdapter);

        //done click
        uiToolbarActions.setOnClickListener(v -> {
            // Once set, the selection is never cleared. Choosing the current language again only
            // hides the action, so the stale value cannot be saved.
            if (languageCodeModel != null) {
                AppHelper.getInstance().isLanguageChange = true;
                AppSharedPrefs.getInstance().setlanguage(languageCodeModel.getLanguageCode());
                tpEventAnalytics.languageSettings(languageCodeModel.getLanguageCode());
                // Hidden before finishing so the action cannot be tapped a second time while the
                // screen closes.
                uiToolbarActions.setVisibility(View.GONE);
                finish();
            }
        });

        // Logging the event to Branch
        Branch.getInstance().userCompletedAction("Select_language_Opened");

        // Logging Event into Firebase
        mFirebaseAnalytics.logEvent("Select_language_Opened", null);
    }

    private void uiInitialize() {
        RelativeLayout relativeLayout = findViewById(R.id.languageToolbar);
        uiToolbarTitle = relativeLayout.findViewById(R.id.toolbarTitle);
        relativeLayout.findViewById(R.id.apptoolbarmain)
                .setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        AppCompatImageView backbtn = relativeLayout.findViewById(R.id.toolbarBackImg);
        uiToolbarActions = relativeLayout.findViewById(R.id.toolbarActionText);
        uiToolbarActions.setText(R.string.save);

        uiRv_lang = findViewById(R.id.activity_languageRv_list);

        //<--back
        backbtn.setOnClickListener((v) -> {
            finish();
        });

        uiToolbarTitle.setText(getString(R.string.drawerLanguage));

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The title is set again on every start, on top of the one set in uiInitialize.
        uiToolbarTitle.setText(getString(R.string.drawerLanguage));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the reference only if it still points here, so a newer LanguageActivity that
        // registered itself first stays reachable.
        if (instance == this) {
            setInstance(null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    public void languageChanged(LanguageCodeModel lngCode) {
        // Example: with currentLanguage "en", picking "hi" shows Save and stores the model, while
        // picking "EN" matches and hides it. INVISIBLE keeps the action's space in the toolbar,
        // unlike GONE.
        if (!lngCode.getLanguageCode().equalsIgnoreCase(currentLanguage)) {
            uiToolbarActions.setVisibility(View.VISIBLE);
            languageCodeModel = lngCode;
        } else uiToolbarActions.setVisibility(View.INVISIBLE);


    }

}
