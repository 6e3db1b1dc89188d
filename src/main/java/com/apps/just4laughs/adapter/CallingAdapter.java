/*
 * Builds ViewPager pages from one layout in two modes, chosen by the type string given at
 * construction. With "voice" (case ignored) the voice list is fetched once from JustForLaughsData
 * and each page binds one voice. Any other type leaves the list null, which gives exactly one page
 * bound to AppHelper's current background sound. Images load through Glide with a default
 * placeholder.
 */
package com.apps.just4laughs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.CallingActivity;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.models.Ambiences;
import com.apps.just4laughs.models.Voices;
import com.apps.just4laughs.utils.AppHelper;
import com.apps.just4laughs.utils.DebugLogManager;
import com.bumptech.glide.Glide;

import java.util.List;

/**
 * Calling screen pages: "voice" shows every stored voice in getAllVoices order, each selected by a
 * tap, "ambience" the selected background sound alone.
 */
public class CallingAdapter extends PagerAdapter {

    private final String TAG = "CallingAdapter::";
    private final Context mContext;
    private final String type;
    /**
     * Null means the single-page ambience mode; getCount and instantiateItem both branch on it.
     */
    private List<Voices> voicesList;

    public CallingAdapter(Context mContext, String type) {
        this.mContext = mContext;
        this.type = type;
        if (type.equalsIgnoreCase("voice")) {
            voicesList = JustForLaughsData.instance().getAllVoices();
        }
    }

    @Override
    public int getCount() {
        // For example, 5 stored voices give 5 pages, while the ambience mode always has 1.
        return voicesList != null ? voicesList.size() : 1;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // Each page uses its own root view as the key object returned from instantiateItem, so
        // identity comparison is enough.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_calling_page, container, false);
        ImageView image = view.findViewById(R.id.item_callingIv_image);
        TextView name = view.findViewById(R.id.item_callingTv_name);
        String imageUrl = null;
        if (voicesList != null) {
            // Voice pages assume mContext is a CallingActivity, because the tap handler below
            // casts it.
            Voices voice = voicesList.get(position);
            imageUrl = voice.getImage_url();
            name.setText(voice.getName());
            // Tapping a voice page selects it as swiping to it does.
            view.setOnClickListener(v -> ((CallingActivity) mContext).setPagerIndex(position));
        } else {
            Ambiences bgSound = AppHelper.getInstance().selectedbgsound;
            // With no background sound selected, the name stays empty and the image URL stays
            // null.
            if (bgSound != null) {
                imageUrl = bgSound.getImage_url();
                name.setText(bgSound.getName());
            }
        }
        DebugLogManager.getInstance().logsForDebugging(TAG, type + " page " + position + "::" + imageUrl);
        Glide.with(mContext).load(imageUrl).placeholder(R.drawable.image_default_profile).into(image);
        // The pager expects instantiateItem to add the page to the container itself; destroyItem
        // removes the same view again.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
