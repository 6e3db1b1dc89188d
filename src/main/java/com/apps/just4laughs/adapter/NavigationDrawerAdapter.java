/*
 * Array adapter over drawer items. getView fills the icon and title and wires a click to openItem
 * with the row's position. openItem always closes HomeActivity's drawer first and then picks an
 * action by position alone, so the behaviour follows the list order and not the item's contents.
 * Positions beyond 3 only close the drawer.
 */
package com.apps.just4laughs.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.AboutUsActivity;
import com.apps.just4laughs.activities.FAQWebViewActivity;
import com.apps.just4laughs.activities.HomeActivity;
import com.apps.just4laughs.activities.LanguageActivity;
import com.apps.just4laughs.models.DrawerItem;
import com.apps.just4laughs.utils.DebugLogManager;

import java.util.ArrayList;

/**
 * Drawer rows with icon and title. A row is opened by its position, in the order HomeActivity
 * adds them: about, FAQ, invite and language.
 */
public class NavigationDrawerAdapter extends ArrayAdapter<DrawerItem> {

    private final String TAG = "NavigationDrawerAdapter::";
    /**
     * Used both to inflate rows and to start activities.
     */
    private final Context mContext;
    private final int layoutRes;

    public NavigationDrawerAdapter(Context mContext, int layoutRes, ArrayList<DrawerItem> items) {
        super(mContext, layoutRes, items);
        this.mContext = mContext;
        this.layoutRes = layoutRes;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(layoutRes, parent, false);
        DrawerItem item = getItem(position);
        ((ImageView) view.findViewById(R.id.drawer_item_icon)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.drawer_item_title)).setText(item.getTitle());
        // The listener is set on every getView call, so a recycled view always carries the
        // position of the row it currently shows.
        view.setOnClickListener(v -> openItem(position));
        return view;
    }

    private void openItem(int position) {
        DebugLogManager.getInstance().logsForDebugging(TAG, "drawer item::" + position);
        HomeActivity.getInstance().closeDrawer();
        switch (position) {
            case 0:
                // Starts activities from mContext without FLAG_ACTIVITY_NEW_TASK, so mContext
                // needs to be an Activity.
                mContext.startActivity(new Intent(mContext, AboutUsActivity.class));
                break;
            case 1:
                mContext.startActivity(new Intent(mContext, FAQWebViewActivity.class));
                break;
            case 2:
                // Position 2 starts no screen; sharing is left to HomeActivity.
                HomeActivity.getInstance().shareAppLink();
                break;
            case 3:
                mContext.startActivity(new Intent(mContext, LanguageActivity.class));
                break;
        }
    }
}
