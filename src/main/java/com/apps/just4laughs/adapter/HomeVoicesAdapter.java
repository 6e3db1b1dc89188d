/*
 * Supplies a ViewPager with one page per Voices entry, each showing the voice name, an image
 * loaded through Glide, a call area and a test area. instantiateItem inflates each page on demand,
 * adds it to the container and returns the view itself as the page key, which isViewFromObject and
 * destroyItem rely on. Both tap handlers look the voice up again by page position, store it as
 * AppHelper's selected voice, and hand off to the HomeActivity or VoiceFragment singletons. The
 * voice field is shared by all pages and is overwritten whenever a page is built or tapped.
 */
package com.apps.just4laughs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.fragment.VoiceFragment;
import com.apps.just4laughs.models.Voices;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.DebugLogManager;
import com.bumptech.glide.Glide;
import com.facebook.FacebookSdk;

import io.branch.referral.Branch;

import java.util.List;

public class HomeVoicesAdapter extends PagerAdapter {

    private final String TAG = "HomeVoicesAdapter::";
    private final DebugLogManager logManager;
    /**
     * Held by reference and never copied, so getCount and the click handlers read whatever the
     * list holds at the moment they run.
     */
    private final List<Voices> voicesList;
    /**
     * Shared by every page and overwritten on each page build and each tap, so it reflects only
     * the most recent of those events.
     */
    private Voices voice;
    private final int viewH = 0, viewW = 0;

    public HomeVoicesAdapter(List<Voices> voicesList) {
        this.voicesList = voicesList;
        logManager = DebugLogManager.getInstance();
    }

    @Override
    public int getCount() {
        return voicesList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // instantiateItem returns the inflated page view as its key object, so a page matches its
        // key only by identity.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, final int position) {
        // Inflation uses the context returned by HomeActivity.getInstance(), so that activity
        // instance must exist whenever the pager builds a page.
        LayoutInflater layoutInflater = LayoutInflater.from(HomeActivity.getInstance());
        View view = layoutInflater.inflate(R.layout.recycler_homevoiceadapter, null);
        TextView voice_name_tv = view.findViewById(R.id.adapter_voiceName);
        ImageView voice_image = view.findViewById(R.id.adapter_voiceimage);
        RelativeLayout voice_test_ll = view.findViewById(R.id.voice_testll);
        RelativeLayout botton_call_ll = view.findViewById(R.id.voice_call_ll);
        voice = new Voices();

        // The entry is read by position rather than from the shared field, so each page binds its
        // own voice.
        if (voicesList != null && voicesList.size() > 0) {
            voice = voicesList.get(position);
            voice_name_tv.setText(voice.getName());
            String voiceImageUrl = voice.getImage_url();
            logManager.logsForDebugging(TAG, "voiceImageUrl::" + voiceImageUrl);
            // Glide loads with the application context from FacebookSdk and shows
            // placeholder_character while the image loads.
            Glide.with(FacebookSdk.getApplicationContext())
                    .load(voiceImageUrl)
                    .placeholder(R.drawable.placeholder_character)
                    .into(voice_image);
        }

        // Each tap reads the voice for this page's position again, so the selection does not
        // depend on which page was built last.
        botton_call_ll.setOnClickListener(v -> {
            logManager.logsForDebugging(TAG, "voice::" + voicesList.get(position).getName());
            voice = voicesList.get(position);
            // The stored selection is cleared through both the field and the setter before this
            // page's voice is stored, and the selection is in place before checkForAllPermission
            // is called.
            AppHelper.getInstance().selectedVoice = null;
            AppHelper.getInstance().setSelectedVoice(null);
            AppHelper.getInstance().setSelectedVoice(voice);
            HomeActivity.getInstance().checkForAllPermission();
            // Example: a voice named Robot logs the Firebase event Call_Direct_Click-Robot and the
            // Branch action Call_Direct_Click::Robot. A voice without a name logs plain
            // Call_Direct_Click to both.
            if (voice != null && voice.getName() != null) {
                HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Call_Direct_Click-" + voice.getName(), null);
                Branch.getInstance().userCompletedAction("Call_Direct_Click::" + voice.getName());
            } else {
                HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Call_Direct_Click", null);
                Branch.getInstance().userCompletedAction("Call_Direct_Click");
            }
        });

        voice_test_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without internet only a toast is shown, and no selection or echo is started.
                if (AppHelper.getInstance().isInternetOn()) {
                    voice = voicesList.get(position);
                    AppHelper.getInstance().setSelectedVoice(voice);

                    Branch.getInstance().userCompletedAction("Echo_Test_Click::" + voice.getName());
                    AppHelper.getInstance().startEcho();
                    // The sound test view opens only when a VoiceFragment instance exists. An
                    // exception from it is printed and not rethrown, after startEcho has already
                    // been called.
                    if (VoiceFragment.getInstance() != null) {
                        try {
                            VoiceFragment.getInstance().openBottomSoundTestView();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Toast.makeText(HomeActivity.getInstance(), HomeActivity.getInstance().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                }

            }
        });
        // PagerAdapter requires the page to be in the container before its key is returned.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // The key object is the page view itself, so removing it undoes what instantiateItem
        // added.
        container.removeView((View) object);
    }

    @Override
    public float getPageWidth(int position) {
        // Each page takes 90% of the pager width, so a strip of the neighbouring page stays
        // visible.
        return 0.90f;
    }
}
