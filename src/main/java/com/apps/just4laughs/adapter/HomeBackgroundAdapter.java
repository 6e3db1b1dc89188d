/*
 * Binds each ambience to an image, a name and two tap targets. Both targets store the tapped
 * ambience as AppHelper's selected background sound and report its position to the HomeCallback.
 * Test also needs connectivity and then drives the BackgroundFragment instance to open its bottom
 * view, set it up and start playback. Call clears the selected voice and hands on to
 * HomeActivity.checkForAllPermission.
 */
package com.apps.just4laughs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.fragment.BackgroundFragment;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.DebugLogManager;
import com.bumptech.glide.Glide;

import java.util.List;

import observer.HomeCallback;

/**
 * Grid of ambiences on the background tab. Each item has a test control that previews the sound in
 * BackgroundFragment's bottom view and a call control that goes on to the contact screen.
 */
public class HomeBackgroundAdapter extends RecyclerView.Adapter<HomeBackgroundAdapter.ViewHolder> {

    private final String TAG = "HomeBackgroundAdapter::";
    /**
     * Held by reference, not copied, so the adapter sees the caller's list and needs a notify call
     * after that list changes.
     */
    private final List<Ambiences> ambiencesList;
    private final HomeCallback callback;

    public HomeBackgroundAdapter(List<Ambiences> ambiencesList, HomeCallback callback) {
        this.ambiencesList = ambiencesList;
        this.callback = callback;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_homebackgroundadapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Ambiences ambience = ambiencesList.get(position);
        holder.uiTv_name.setText(ambience.getName());
        Glide.with(holder.itemView).load(ambience.getImage_url())
                .placeholder(R.drawable.placeholder_character).into(holder.uiIv_image);

        // Both click handlers read the position at click time through getBindingAdapterPosition
        // instead of the bound position.
        holder.uiLl_test.setOnClickListener(v -> {
            if (AppHelper.getInstance().isInternetOn()) {
                Ambiences selected = ambiencesList.get(holder.getBindingAdapterPosition());
                DebugLogManager.getInstance().logsForDebugging(TAG, "test::" + selected.getName());
                // The selection is stored, and the callback told, before the fragment is asked to
                // open and play.
                AppHelper.getInstance().setSelectedBackgroundSound(selected);
                notifySelection(holder.getBindingAdapterPosition());
                BackgroundFragment fragment = BackgroundFragment.getInstance();
                // On null, the preview is skipped, but the selection and the callback have already
                // happened.
                if (fragment != null) {
                    fragment.openBottomSoundtestview();
                    fragment.setTestView();
                    fragment.startbgMediaPlayer();
                }
            } else {
                // Offline, nothing is stored or reported; only a short toast appears, using
                // HomeActivity's instance for both context and text.
                Toast.makeText(HomeActivity.getInstance(), HomeActivity.getInstance().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();
            }
        });

        // The voice is cleared because the contact screen prefers a selected voice.
        holder.uiLl_call.setOnClickListener(v -> {
            Ambiences selected = ambiencesList.get(holder.getBindingAdapterPosition());
            DebugLogManager.getInstance().logsForDebugging(TAG, "call::" + selected.getName());
            // Unlike test, call runs no connectivity check here.
            AppHelper.getInstance().setSelectedVoice(null);
            AppHelper.getInstance().setSelectedBackgroundSound(selected);
            notifySelection(holder.getBindingAdapterPosition());
            HomeActivity.getInstance().checkForAllPermission();
        });
    }

    /**
     * The null check lets the adapter be built without a callback.
     */
    private void notifySelection(int position) {
        if (callback != null) {
            callback.onUpdatePagerAtPos(position);
        }
    }

    @Override
    public int getItemCount() {
        return ambiencesList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView uiIv_image;
        final TextView uiTv_name;
        final View uiLl_test, uiLl_call;

        ViewHolder(View itemView) {
            super(itemView);
            uiIv_image = itemView.findViewById(R.id.adapter_bgimage);
            uiTv_name = itemView.findViewById(R.id.adapter_bgName);
            uiLl_test = itemView.findViewById(R.id.bg_testll);
            uiLl_call = itemView.findViewById(R.id.bg_call_ll);
        }
    }
}
