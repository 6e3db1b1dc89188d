/*
 * Shows the list of background ambience sounds in a two-column grid and runs a bottom panel that
 * previews the selected sound. The sound being previewed is read from AppHelper's selectedbgsound.
 * Preview playback goes through startbgMediaPlayer, which picks a local file or the remote URL,
 * then initializeMediaPlayer, which prepares asynchronously; onPrepared then calls playMedia.
 * Completion, error or a user stop all route to stopMedia and resetBottomTestView. One static
 * MediaPlayer and a static fragment instance are shared, so other screens can reach this fragment
 * through getInstance and stop or hide its preview.
 */
package com.apps.just4laughs.fragment;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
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

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.adapter.HomeBackgroundAdapter;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.events.AppEventAnalytics;
import com.apps.just4laughs.events.TPartyAnalytics;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.DebugLogManager;
import com.apps.just4laughs.utils.DownloadSoundFile;
import com.bumptech.glide.Glide;

import io.branch.referral.Branch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import observer.HomeCallback;

/**
 * The fragment keeps a static reference to itself, and the player is static, so at most one
 * preview player is held across instances of this fragment.
 */
public class BackgroundFragment extends Fragment {
    private final String TAG = "BackgroundFragment::";


    /**
     * Set in onCreateView, so getInstance returns null until the first view of this fragment has
     * been created.
     */
    private static BackgroundFragment instance;
    private DebugLogManager logManager;
    private AppEventAnalytics appEventAnalytics;
    private TPartyAnalytics tPartyAnalytics;


    /**
     * Static, so playback outlives a single fragment instance. stopMedia releases it and sets it
     * to null.
     */
    private static MediaPlayer bgmediaPlayer;
    /**
     * Loaded fresh each time the panel is opened or closed and attached to the bottom panel for
     * its show/hide transition.
     */
    private Animation fade_in, fade_out;
    private RecyclerView uiRv_backgroundList;
    /**
     * The adapter is given this same list object, so updateBackgroundList must change its contents
     * in place rather than assign a new list.
     */
    private List<Ambiences> backgroundlist;
    private HomeBackgroundAdapter adapter;


    /**
     * Assigned in onAttach, which runs before onCreateView, so it is already set when the adapter
     * is built.
     */
    private HomeCallback mCallback;
    private LinearLayout uiLlbottomsoundtest;
    private ImageView uiiv_closebottomview;
    private ProgressBar uipb_bottomtest;
    private ImageView uiGif_echoivTest;
    private TextView uiTv_bottomtest;
    private ImageView uiIv_bottomtest;
    private RelativeLayout uiLL_callBottomSheet;
    private TextView uiTv_titlebottom;


    private void setInstance(BackgroundFragment backgroundFragment) {
        instance = backgroundFragment;
    }

    public static BackgroundFragment getInstance() {
        return instance;
    }

    public BackgroundFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Every view lookup below must run before updateBackgroundList and setClickListeners,
        // because both use these fields.
        View view = inflater.inflate(R.layout.fragment_homebackground, container, false);
        setInstance(this);
        logManager = DebugLogManager.getInstance();
        appEventAnalytics = AppEventAnalytics.getInstance();
        tPartyAnalytics = TPartyAnalytics.getInstance();

        uiLlbottomsoundtest = (LinearLayout) view.findViewById(R.id.bottombgtestlayout);
        uiiv_closebottomview = (ImageView) view.findViewById(R.id.iv_closebottomview);
        uipb_bottomtest = (ProgressBar) view.findViewById(R.id.bottomsheetBottom_progress);
        uiGif_echoivTest = (ImageView) view.findViewById(R.id.bottomsheet_sound_gif);
        uiIv_bottomtest = (ImageView) view.findViewById(R.id.bottomsheet_bottomtestiv);
        uiTv_bottomtest = (TextView) view.findViewById(R.id.bottomsheet_bottomtesttv);
        uiLL_callBottomSheet = (RelativeLayout) view.findViewById(R.id.bottomsheetvoice_call_ll);
        uiTv_titlebottom = (TextView) view.findViewById(R.id.bottomsheet_title_tv);

        backgroundlist = new ArrayList<>();
        adapter = new HomeBackgroundAdapter(backgroundlist, mCallback);

        uiRv_backgroundList = (RecyclerView) view.findViewById(R.id.fragment_backDashBoardRv_list);
        // A grid of two columns; the list starts empty and is filled by updateBackgroundList
        // below.
        uiRv_backgroundList.setLayoutManager(new GridLayoutManager(getContext(), 2));
        uiRv_backgroundList.setAdapter(adapter);

        updateBackgroundList();
        setClickListeners();
        return view;
    }

    private void setClickListeners() {

        // The call button in the bottom panel stops any preview, asks the host activity to check
        // permissions and hides the panel. It logs a Firebase and a Branch event, with the sound
        // name appended only when a sound with a name is selected.
        uiLL_callBottomSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMedia();
                HomeActivity.getInstance().checkForAllPermission();
                uiLlbottomsoundtest.setVisibility(View.GONE);

                if (AppHelper.getInstance().selectedbgsound != null && AppHelper.getInstance().selectedbgsound.getName() != null) {
                    HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Call_From_Bottom_Dialog" + "-" + AppHelper.getInstance().selectedbgsound.getName(), null);
                    Branch.getInstance().
                            userCompletedAction("Call_From_Bottom_Dialog" + "::" + AppHelper.getInstance().selectedbgsound.getName());
                } else {
                    HomeActivity.getInstance().mFirebaseAnalytics.logEvent("Call_From_Bottom_Dialog", null);
                    Branch.getInstance().
                            userCompletedAction("Call_From_Bottom_Dialog");
                }
            }
        });
    }




    /**
     * Hides the panel without stopping playback or clearing the selection, unlike
     * closeBottomSoundTestView.
     */
    public void setBottomVisiblityGone() {
        uiLlbottomsoundtest.setVisibility(View.GONE);
    }

    /**
     * Init Media Player
     */
    private void initializeMediaPlayer(String audioUrl) {
        // A new player is created on every call and stored in the shared static field, which
        // stopMedia and playMedia then act on.
        bgmediaPlayer = new MediaPlayer();
        // Playback starts only here, once the asynchronous prepare below has finished.
        bgmediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                playMedia();
            }
        });
        // Returning false makes MediaPlayer also call the completion listener. The second
        // stopMedia is then a no-op, because the field has already been set to null.
        bgmediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                logManager.logsForDebugging(TAG, "on media player error-" + what + "extra--" + extra);
                stopMedia();
                resetBottomTestView();
                return false;
            }
        });
        bgmediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                logManager.logsForDebugging(TAG, "on media completed-");
                stopMedia();
                resetBottomTestView();
            }
        });

        bgmediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            // On IOException the view is reset, and that reset also releases this player through
            // stopMedia when the fragment is attached.
            bgmediaPlayer.reset();
            bgmediaPlayer.setDataSource(audioUrl);
        } catch (IOException e) {
            e.printStackTrace();
            resetBottomTestView();
            return;
        }

        // Returns at once; a local path or a remote URL is prepared in the background, and
        // onPrepared or onError reports the outcome.
        bgmediaPlayer.prepareAsync();
    }



    /**
     * Dereferences selectedbgsound without a null check, so a background sound must be selected
     * before this is called. It logs the test, keeps the screen on and disables tab clicks;
     * closeBottomSoundTestView undoes the last two. The panel opens in the "stop" state with the
     * progress bar showing, and the waves animation is loaded but hidden until playMedia shows it.
     */
    public void openBottomSoundtestview() {
        HomeActivity.getInstance().keepScreenOn();
        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("BG_Test::" + AppHelper.getInstance().selectedbgsound.getName(), null);
        appEventAnalytics.echoTest("bg", AppHelper.getInstance().selectedbgsound.getName());
        tPartyAnalytics.echoTest("bg", AppHelper.getInstance().selectedbgsound.getName());
        Branch.getInstance().
                userCompletedAction("BG_Test::" + AppHelper.getInstance().selectedbgsound.getName());
        fade_in = AnimationUtils.loadAnimation(HomeActivity.getInstance(), R.anim.fade_in);
        uiLlbottomsoundtest.setAnimation(fade_in);
        HomeActivity.getInstance().disableTabCLick();
        uiLlbottomsoundtest.setVisibility(View.VISIBLE);
        uiIv_bottomtest.setImageResource(R.drawable.microphone_voice_test_stop1);
        uipb_bottomtest.setVisibility(View.VISIBLE);
        uiTv_bottomtest.setText(getResources().getString(R.string.stop));
        uiGif_echoivTest.setVisibility(View.GONE);
        uiTv_titlebottom.setText(AppHelper.getInstance().selectedbgsound.getName());
        Glide.with(this).load(R.raw.waves).into(uiGif_echoivTest);

        uiiv_closebottomview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopMedia();
                closeBottomSoundTestView();
            }
        });

        uiIv_bottomtest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button label serves as the play state. When it reads the stop string, a
                // preview is loading or playing, so this click stops it; otherwise it switches the
                // view to loading and starts playback.
                if (uiTv_bottomtest.getText().toString().equalsIgnoreCase(BackgroundFragment.this.getString(R.string.stop))) {
                    if (AppHelper.getInstance().selectedbgsound != null && AppHelper.getInstance().selectedbgsound.getName() != null) {
                        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("BG_Test_Stop_By_User" + "_" + AppHelper.getInstance().selectedbgsound.getName(), null);
                        Branch.getInstance().
                                userCompletedAction("BG_Test_Stop_By_User" + "::" + AppHelper.getInstance().selectedbgsound.getName());
                    } else {
                        Branch.getInstance().
                                userCompletedAction("BG_Test_Stop_By_User");
                        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("BG_Test_Stop_By_User", null);
                    }
                    stopMedia();
                    resetBottomTestView();
                } else {
                    if (AppHelper.getInstance().selectedbgsound != null && AppHelper.getInstance().selectedbgsound.getName() != null) {
                        Branch.getInstance().
                                userCompletedAction("BG_Test_Start_By_User" + "::" + AppHelper.getInstance().selectedbgsound.getName());
                        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("BG_Test_Start_By_User" + "-" + AppHelper.getInstance().selectedbgsound.getName(), null);
                    } else {
                        Branch.getInstance().
                                userCompletedAction("BG_Test_Start_By_User");
                        HomeActivity.getInstance().mFirebaseAnalytics.logEvent("BG_Test_Start_By_User", null);
                    }

                    setTestView();
                    startbgMediaPlayer();
                }
            }
        });
    }


    /**
     * Checking whether the file is present or not
     */
    public boolean isFilePresent(String localFileName) {
        // Looks in the ".just4laughs/Sounds" folder; a null result from AppHelper is reported as
        // absent.
        File localSoundFile = AppHelper.getInstance().isFileExist(localFileName, ".just4laughs/Sounds");
        logManager.logsForDebugging(TAG, "isFilePresent()    " + localSoundFile);
        if (localSoundFile != null) {
            logManager.logsForDebugging(TAG, "file Not Null");
            return localSoundFile.exists();
        } else {
            return false;
        }
    }

    /**
     * Plays a file from the app's assets synchronously on the calling thread. The toast is shown
     * even when opening the asset failed. The player is released once it completes or fails.
     */
    public void Play(String fileUrl) {
        // prepare() blocks the calling thread until the asset is ready. The release-on-completion
        // listener is set before start so the player is freed when it ends.
        MediaPlayer mp = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getContext().getAssets().openFd(fileUrl);
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
            mp.setOnCompletionListener(MediaPlayer::release);
            mp.prepare();
            mp.start();
        } catch (IOException e) {
            e.printStackTrace();
            mp.release();
        }

        Toast.makeText(getContext(), "Playing audio from Asset directory", Toast.LENGTH_SHORT).show();
    }


    /**
     * Needs a selected sound with a non-empty audio URL; otherwise it shows a generic error toast
     * and resets the panel.
     */
    public void startbgMediaPlayer() {
        if (AppHelper.getInstance().selectedbgsound != null &&
                AppHelper.getInstance().selectedbgsound.getAudioUrl() != null
                && !AppHelper.getInstance().selectedbgsound.getAudioUrl().isEmpty()) {
            String fileUrl = AppHelper.getInstance().selectedbgsound.getAudioUrl();

            DebugLogManager.getInstance().logsForDebugging(TAG, "startbgMediaPlayer()   " + fileUrl);
            // The local file name is everything after the last slash; for "sounds/rain.mp3",
            // lastIndexOf gives 6 and the name is "rain.mp3". With no slash the index is -1 and
            // substring(0) keeps the whole string.
            int index = fileUrl.lastIndexOf('/');
            String localFileName = fileUrl.substring(index + 1);

            File localSoundFile = AppHelper.getInstance().getSoundFile(localFileName);
            // A stored copy is played from disk. Otherwise, when online, the URL is streamed and
            // also downloaded so a later preview can use the local file. When offline, a toast is
            // shown and the panel is reset.
            if (localSoundFile.exists()) {
                initializeMediaPlayer(localSoundFile.getPath());
            } else {
                if (AppHelper.getInstance().isInternetOn()) {
                    initializeMediaPlayer(fileUrl);
                    downloadFileFromServer(fileUrl);
                } else {
                    Toast.makeText(getContext(), getContext().getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
                    resetBottomTestView();
                }
            }
        } else {
            Toast.makeText(getContext(), getContext().getResources().getString(R.string.error_generic), Toast.LENGTH_SHORT).show();
            resetBottomTestView();
        }
    }



    /**
     * Used to Download the selected sound file from the server
     */
    private void downloadFileFromServer(String fileUrl) {
        // DownloadSoundFile runs as an AsyncTask, so this returns before the download finishes.
        new DownloadSoundFile().execute(fileUrl);
    }

    /**
     * Stops a playing player but neither releases it nor clears the field, so the player is left
     * stopped, not freed.
     */
    private void openMediaPlayerView() {
        if (bgmediaPlayer != null) {
            if (bgmediaPlayer.isPlaying()) {
                bgmediaPlayer.stop();
            }
        }
    }


    /**
     * A playing player is stopped first. Any player is released, in whatever state, and dropped.
     */
    public void stopMedia() {
        if (bgmediaPlayer != null) {
            if (bgmediaPlayer.isPlaying()) {
                logManager.logsForDebugging(TAG, "stop played media called");
                bgmediaPlayer.stop();
            }
            bgmediaPlayer.release();
            logManager.logsForDebugging(TAG, "stop media called");
            bgmediaPlayer = null;
        }
    }


    /**
     * After start, the check is done again: if the player is now playing, the progress bar gives
     * way to the waves animation; if not, or the player is null, the panel is reset to its idle
     * state.
     */
    public void playMedia() {
        if (bgmediaPlayer != null && !bgmediaPlayer.isPlaying()) {
            bgmediaPlayer.start();
        }

        if (bgmediaPlayer != null && bgmediaPlayer.isPlaying()) {
            uipb_bottomtest.setVisibility(View.GONE);
            uiGif_echoivTest.setVisibility(View.VISIBLE);
        } else {
            resetBottomTestView();
        }
    }

    public void resetBottomTestView() {
        // Player callbacks can arrive after the fragment is detached, when getActivity would
        // return null. In that case this returns without stopping the player or touching the
        // views.
        if (isAdded()) {
            stopMedia();
            // Returns the button to the "test" label and icon, so the next click on it starts
            // playback again.
            uiIv_bottomtest.setImageResource(R.drawable.microphone_voice_test1);
            uipb_bottomtest.setVisibility(View.GONE);
            uiTv_bottomtest.setText(getActivity().getString(R.string.test_bottom));
            uiGif_echoivTest.setVisibility(View.GONE);
        }
    }

    /**
     * The stop and release happen before the try, so they still run if anything below throws. Any
     * exception inside is printed and the remaining steps are skipped.
     */
    public void closeBottomSoundTestView() {
        stopMedia();

        try {
            if (AppHelper.getInstance().selectedbgsound != null) {
                appEventAnalytics.echoClose("bg", AppHelper.getInstance().selectedbgsound.getName());
                tPartyAnalytics.echoClose("bg", AppHelper.getInstance().selectedbgsound.getName());
            }
            HomeActivity.getInstance().keepScreenOff();
            fade_out = AnimationUtils.loadAnimation(HomeActivity.getInstance(), R.anim.fade_out);
            uiLlbottomsoundtest.setAnimation(fade_out);
            HomeActivity.getInstance().enableTabCLick();
            uiLlbottomsoundtest.setVisibility(View.GONE);
            // Clears both the background sound and the voice selection held in AppHelper, so the
            // preview and call paths see no selection afterwards.
            AppHelper.getInstance().setSelectedBackgroundSound(null);
            AppHelper.getInstance().setSelectedVoice(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the panel in the same loading state that openBottomSoundtestview sets, just before
     * startbgMediaPlayer runs.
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


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // The host activity must implement HomeCallback; otherwise a ClassCastException with a
            // clearer message is thrown, and attaching fails.
            mCallback = (HomeCallback) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement DashboardCallback");
        }
    }

    public void updateBackgroundList() {
        // Clearing and refilling the list the adapter holds, then notifying it, redraws the grid
        // from JustForLaughsData with the same list object.
        backgroundlist.clear();
        backgroundlist.addAll(JustForLaughsData.instance().getAllAmbiences());
        adapter.notifyDataSetChanged();
    }

}
