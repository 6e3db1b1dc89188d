/*
 * Shows the voices as a ViewPager whose neighbouring pages peek in at the sides, with a row of dot
 * indicators, and drives a bottom panel where the user tests the selected voice or starts a call.
 * onCreateView wires the views and loads voices from JustForLaughsData into the list that
 * HomeVoicesAdapter reads. It then runs setupPager, updateVoiceList and addBottomDots in that
 * order. The panel keeps its state in its own views and in AppHelper's selected voice.
 * openBottomSoundTestView needs a voice with a non-empty name, the mic button chooses start or
 * stop by reading its own label, and closeBottomSoundTestView stops echo and clears the selection.
 */
package com.apps.just4laughs.fragment;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.adapter.HomeVoicesAdapter;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.models.Voices;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.MyAppContext;
import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.branch.referral.Branch;

import java.util.ArrayList;
import java.util.List;

import observer.HomeCallback;

/**
 * Must be attached to a context that implements HomeCallback, or onAttach throws a
 * ClassCastException.
 */
public class VoiceFragment extends Fragment {

    private final String TAG = "VoiceFragment::";
    private RecyclerView uiRv_voiceList;
    private ViewPager voicesPager;
    private JustForLaughsData justForLaughsData;
    private HomeVoicesAdapter voicesAdapter;
    private List<Voices> voicesList;
    private ImageView[] iv_dotsIndicator;
    private LinearLayout uill_dotsindicator;
    /**
     * Page the pager shows. onPageSelected updates it and every setupPager call reapplies it, so a
     * list refresh keeps the user's page.
     */
    private int current_index = 0;
    private HomeCallback mCallback;
    private FirebaseAnalytics mFirebaseAnalytics;
    private AppEventAnalytics appEventAnalytics;
    private TPartyAnalytics tPartyAnalytics;
    private TextView uiTv_bottomtest,uiTv_titlebottom;
    private LinearLayout uiLlbottomsoundtest;
    private ImageView uiiv_closebottomview;
    private Animation fade_in, fade_out;
    private ProgressBar uipb_bottomtest;
    private ImageView uiGif_echoivTest;
    private RelativeLayout uiLL_callBottomSheet;
    private ImageView uiIv_bottomtest;
    /**
     * Fragment whose view was created most recently; null until the first onCreateView, and only
     * setInstance writes it.
     */
    private static VoiceFragment instance;
    private void setInstance(VoiceFragment instance) {
        VoiceFragment.instance = instance;
    }
    public static VoiceFragment getInstance() {
        return instance;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_homevoices, container, false);

        setInstance(this);


        mFirebaseAnalytics = FirebaseAnalytics.getInstance(MyAppContext.getInstance());
        appEventAnalytics= AppEventAnalytics.getInstance();
        tPartyAnalytics=TPartyAnalytics.getInstance();


        voicesPager = view.findViewById(R.id.voices_vp);
        // Lets pages draw into the side padding so the neighbouring voice cards show on either
        // side of the current one.
        voicesPager.setClipToPadding(false);
        uiTv_bottomtest = view.findViewById(R.id.bottomsheet_bottomtesttv);
        uiTv_titlebottom = view.findViewById((R.id.bottomsheet_title_tv));
        uiLlbottomsoundtest = view.findViewById(R.id.bottomvoicetestlayout);
        uiiv_closebottomview = view.findViewById(R.id.iv_closebottomview);
        uipb_bottomtest = view.findViewById(R.id.bottomsheetBottom_progress);
        uiGif_echoivTest = view.findViewById(R.id.bottomsheet_sound_gif);
        uiIv_bottomtest = view.findViewById(R.id.bottomsheet_bottomtestiv);
        uiLL_callBottomSheet=view.findViewById(R.id.bottomsheetvoice_call_ll);
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Each side gets one eighth of the screen width. On a 1080 px wide screen the padding is
        // 135 px and the page margin is 67 px.
        int padding = (int) ((displayMetrics.widthPixels * .25) / 2);
        voicesPager.setPadding(padding, 0, padding, 0);
        voicesPager.setPageMargin(padding / 2);
        uill_dotsindicator = view.findViewById(R.id.viewPagerCountDots);
        justForLaughsData = JustForLaughsData.instance();
        voicesList = new ArrayList<>();
        // The empty list made above is replaced by the list getAllVoices returns, and the adapter
        // gets that same list object, so later clear and addAll calls on voicesList are what the
        // adapter shows.
        voicesList = justForLaughsData.getAllVoices();
        voicesAdapter = new HomeVoicesAdapter(voicesList);
        // setupPager runs here and again inside updateVoiceList, and each run also draws the dots
        // before the explicit addBottomDots(0).
        setupPager();
        updateVoiceList();
        addBottomDots(0);
        setClickListeners();
        return view;
    }

    private void setClickListeners() {
        // Tapping the call area first asks HomeActivity to check permissions, then records the
        // tap.
        uiLL_callBottomSheet.setOnClickListener(v -> {
            HomeActivity.getInstance().checkForAllPermission();

            // When a voice name exists it is appended so each voice is counted on its own:
            // Firebase gets an underscore separator and Branch gets "::".
            if (AppHelper.getInstance().selectedVoice!= null&& AppHelper.getInstance().selectedVoice.getName()!=null) {
                HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Call_From_Bottom_Dialog_"+AppHelper.getInstance().selectedVoice.getName(), null);
                Branch.getInstance().userCompletedAction("Call_From_Bottom_Dialog"+"::"+AppHelper.getInstance().selectedVoice.getName());

            }else{
                HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Call_From_Bottom_Dialog", null);
                Branch.getInstance().userCompletedAction("Call_From_Bottom_Dialog");

            }
        });

    }

    public void setBottomVisiblityGone() {
        uiLlbottomsoundtest.setVisibility(View.GONE);
    }

    /**
     * true shows the progress bar in place of the waves image. false swaps them back and changes
     * the title to the "speak" prompt.
     */
    public void changeEchoState(boolean isLoading) {
        if (isLoading) {
            uipb_bottomtest.setVisibility(View.VISIBLE);
            uiGif_echoivTest.setVisibility(View.GONE);
        } else {
            uipb_bottomtest.setVisibility(View.GONE);
            uiGif_echoivTest.setVisibility(View.VISIBLE);
            uiTv_titlebottom.setText(HomeActivity.getInstance().getString(R.string.speak));

        }
    }

    /**
     * Returns the panel to its idle look: microphone icon, test label, no progress or waves. The
     * title goes back to the voice name only when one is selected, otherwise it keeps its previous
     * text.
     */
    public void resetBottomTestView() {
        uiIv_bottomtest.setImageResource(R.drawable.microphone_voice_test1);
        uipb_bottomtest.setVisibility(View.GONE);
        uiTv_bottomtest.setText(HomeActivity.getInstance().getString(R.string.test_bottom));
        uiGif_echoivTest.setVisibility(View.GONE);
        if (AppHelper.getInstance().selectedVoice != null && AppHelper.getInstance().selectedVoice.getName() != null) {
            uiTv_titlebottom.setText(AppHelper.getInstance().selectedVoice.getName());
        }
    }

    /**
     * Opens the panel only for a selected voice with a non-empty name. It keeps the screen on,
     * blocks tab clicks until close, and shows the panel in its running look with the stop label
     * and progress bar.
     */
    public void openBottomSoundTestView() {
        if (AppHelper.getInstance().selectedVoice != null && AppHelper.getInstance().selectedVoice.getName() != null&&!AppHelper.getInstance().selectedVoice.getName().isEmpty()) {
            HomeActivity.getInstance().keepScreenOn();
            fade_in = AnimationUtils.loadAnimation(HomeActivity.getInstance(), R.anim.fade_in);
            uiLlbottomsoundtest.setAnimation(fade_in);
            HomeActivity.getInstance().disableTabCLick();
            uiLlbottomsoundtest.setVisibility(View.VISIBLE);
            uiIv_bottomtest.setImageResource(R.drawable.microphone_voice_test_stop1);
            uipb_bottomtest.setVisibility(View.VISIBLE);
            if(getActivity()!=null) {
                uiTv_bottomtest.setText(getActivity().getString(R.string.stop));
         }
        uiGif_echoivTest.setVisibility(View.GONE);
            uiTv_titlebottom.setText(AppHelper.getInstance().selectedVoice.getName());
            tPartyAnalytics.echoTest("voice", AppHelper.getInstance().selectedVoice.getName());

            if (AppHelper.getInstance().selectedVoice!= null&& AppHelper.getInstance().selectedVoice.getName()!=null) {
                mFirebaseAnalytics.logEvent("Test::" + AppHelper.getInstance().selectedVoice.getName(), null);
            }

            // The waves animation is loaded now but stays hidden until changeEchoState(false)
            // makes its view visible.
            Glide.with(this).load(R.raw.waves).into(uiGif_echoivTest);
            // Both listeners are set again on each open, replacing the previous ones.
            uiiv_closebottomview.setOnClickListener(v -> closeBottomSoundTestView());
            uiIv_bottomtest.setOnClickListener(v -> {
                // The label is the only record of whether echo is running. Text equal to "stop"
                // (ignoring case) means a click stops echo, and any other text means it starts.
                if (uiTv_bottomtest.getText().toString().equalsIgnoreCase(getActivity().getString(R.string.stop))) {//Stop Echo

                    if (AppHelper.getInstance().selectedVoice!= null&& AppHelper.getInstance().selectedVoice.getName()!=null&& !AppHelper.getInstance().selectedVoice.getName().isEmpty()) {
                        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Echo_Test_Stop_By_User_"+AppHelper.getInstance().selectedVoice.getName(), null);
                        Branch.getInstance().userCompletedAction("Echo_Test_Stop_By_User::"+AppHelper.getInstance().selectedVoice.getName());

                    }else{
                        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Echo_Test_Stop_By_User", null);
                        Branch.getInstance().userCompletedAction("Echo_Test_Stop_By_User");
                    }
                    // Stopping goes through HomeActivity and then resets the panel, which puts
                    // back the test label so the next click starts echo again.
                    HomeActivity.getInstance().stopEcho();
                    resetBottomTestView();
                } else {// Start Echo

                    if (AppHelper.getInstance().selectedVoice!= null&& AppHelper.getInstance().selectedVoice.getName()!=null&& !AppHelper.getInstance().selectedVoice.getName().isEmpty()) {
                        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Echo_Test_Start_By_User_"+AppHelper.getInstance().selectedVoice.getName(), null);
                        Branch.getInstance().userCompletedAction("Echo_Test_Start_By_User::"+AppHelper.getInstance().selectedVoice.getName());

                    }else{
                        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Echo_Test_Start_By_User", null);
                        Branch.getInstance().userCompletedAction("Echo_Test_Start_By_User");
                    }
                    // Starting goes through AppHelper. setTestView then restores the stop label so
                    // the next click stops.
                    AppHelper.getInstance().startEcho();
                    setTestView();
                }
            });



        } else {
            // With no usable voice the panel stays hidden and only a generic error toast appears.
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
        }
    }
    public void closeBottomSoundTestView() {
        // Exceptions are only printed, so a failure part way through leaves the later steps, such
        // as enabling tabs or clearing the selection, undone.
        try {
            // Analytics run before the selection is cleared at the end, because they need the
            // voice name.
            if (AppHelper.getInstance().selectedVoice!= null&&AppHelper.getInstance().selectedVoice.getName()!=null){
                appEventAnalytics.echoClose("voice", AppHelper.getInstance().selectedVoice.getName());
                tPartyAnalytics.echoClose("voice", AppHelper.getInstance().selectedVoice.getName());
            }

            HomeActivity.getInstance().keepScreenOff();
            HomeActivity.getInstance().stopEcho();
            fade_out = AnimationUtils.loadAnimation(HomeActivity.getInstance(), R.anim.fade_out);
            uiLlbottomsoundtest.setAnimation(fade_out);
            uiLlbottomsoundtest.setVisibility(View.GONE);
            HomeActivity.getInstance().enableTabCLick();
            // Clearing both selections means a later openBottomSoundTestView shows the error toast
            // until a voice is chosen again.
            AppHelper.getInstance().setSelectedBackgroundSound(null);
            AppHelper.getInstance().setSelectedVoice(null);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the panel in its running look. The "stop" label it sets is what the mic button's click
     * handler reads.
     */
    public void setTestView() {
        uiIv_bottomtest.setImageResource(R.drawable.microphone_voice_test_stop1);
        uipb_bottomtest.setVisibility(View.VISIBLE);
        uiTv_bottomtest.setText(getActivity().getString(R.string.stop));
        uiGif_echoivTest.setVisibility(View.GONE);
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Attaches the adapter, returns to current_index, redraws the dots and adds a page listener
     * that keeps current_index and the dots in step with swipes.
     */
    private void setupPager() {
        if (voicesPager != null) {
            voicesPager.setAdapter(voicesAdapter);
            voicesPager.setCurrentItem(current_index);
            addBottomDots(current_index);
            voicesPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
                @Override
                public void onPageSelected(int position) {
                    // Saved so the next setupPager call, for example after updateVoiceList,
                    // reopens this page.
                    current_index = position;
                    DebugLogManager.getInstance().logsForDebugging(TAG, "onPageSelected:" + position);
                    addBottomDots(position);

                }
                @Override
                public void onPageScrollStateChanged(int state) {
                    DebugLogManager.getInstance().logsForDebugging(TAG, "onPageScrollStateChanged:" + state);
                }
            });
        }

    }

    /**
     * Marks currentPage as active among one dot per voice. Dots are drawn as inactive_dot with 10
     * px side margins and then coloured; any exception is only printed.
     */
    private void addBottomDots(int currentPage) {
        try {
            // Dots are built again when the list size or the indicator layout has changed; other
            // calls only recolour them.
            if (iv_dotsIndicator == null || iv_dotsIndicator.length != voicesList.size()
                    || uill_dotsindicator.getChildCount() != iv_dotsIndicator.length) {
                iv_dotsIndicator = new ImageView[voicesList.size()];
                uill_dotsindicator.removeAllViews();
                for (int i = 0; i < iv_dotsIndicator.length; i++) {
                    iv_dotsIndicator[i] = new ImageView(getContext());
                    iv_dotsIndicator[i].setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.inactive_dot));
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
                    );
                    params.setMargins(10, 0, 10, 0);
                    uill_dotsindicator.addView(iv_dotsIndicator[i], params);
                }
            }
            // A currentPage outside 0 to size-1 leaves every dot inactive. With 4 voices and page
            // 2, dot 2 gets active_dot and dots 0, 1 and 3 get inactive_dot.
            for (int i = 0; i < iv_dotsIndicator.length; i++) {
                if (i == currentPage) {
                    iv_dotsIndicator[i].setImageDrawable(ContextCompat.getDrawable(MyAppContext.getInstance(), R.drawable.active_dot));
                } else {
                    iv_dotsIndicator[i].setImageDrawable(ContextCompat.getDrawable(MyAppContext.getInstance(), R.drawable.inactive_dot));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The cast checks that the host implements HomeCallback. A host that does not makes onAttach
     * throw, which stops the fragment from attaching.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (HomeCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException("HomeActivity must implement DashboardCallback");
        }
    }



    /**
     * Refills the list the adapter holds from JustForLaughsData in place, then notifies the
     * adapter and reruns setupPager so the page and dots match the new contents.
     */
    public void updateVoiceList() {
        voicesList.clear();
        justForLaughsData = JustForLaughsData.instance();
        voicesList.addAll(justForLaughsData.getAllVoices());
        voicesAdapter.notifyDataSetChanged();
        setupPager();

    }
}
