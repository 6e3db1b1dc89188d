/*
 * Lists the calls stored in JustForLaughsData and passes taps to ContactActivity to call the
 * number again. The list is reread from the database when the view is made and on every resume.
 * setHistoryList is public so callers that reach the live fragment through the static instance can
 * reload it.
 */
package com.apps.just4laughs.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.ContactActivity;
import com.apps.just4laughs.database.JustForLaughsData;
import com.apps.just4laughs.models.Recents;
import com.apps.just4laughs.utils.DebugLogManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The recent calls, newest first. Tapping one calls that number again. getInstance is the fragment
 * whose view exists now, else null.
 */
public class RecentsFragment extends Fragment {

    private final String TAG = "RecentsFragment::";
    /**
     * Registered in onCreateView and cleared in onDestroyView only while it still points at this
     * fragment.
     */
    private static RecentsFragment instance;
    private final List<Recents> recentsList = new ArrayList<>();
    private RecentsAdapter adapter;
    private TextView uiTv_empty;

    public static RecentsFragment getInstance() {
        return instance;
    }

    public RecentsFragment() {
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_recents, container, false);
        instance = this;
        uiTv_empty = view.findViewById(R.id.fragment_recentsTv_empty);
        RecyclerView uiRv_list = view.findViewById(R.id.fragment_recentsRv_list);
        uiRv_list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecentsAdapter();
        uiRv_list.setAdapter(adapter);
        setHistoryList();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onCreateView has already loaded the list, so the first resume reads it a second time;
        // later resumes pick up calls stored in the meantime.
        setHistoryList();
    }

    @Override
    public void onDestroyView() {
        if (instance == this) {
            instance = null;
        }
        super.onDestroyView();
    }

    /**
     * Reads the database on the calling thread. It needs the view to exist, since the adapter and
     * empty text are set in onCreateView.
     */
    public void setHistoryList() {
        // Cleared and refilled, so the list never grows across calls and always follows the stored
        // order.
        recentsList.clear();
        recentsList.addAll(JustForLaughsData.instance().getAllRecents());
        DebugLogManager.getInstance().logsForDebugging(TAG, "setHistoryList()::" + recentsList.size());
        adapter.notifyDataSetChanged();
        uiTv_empty.setVisibility(recentsList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private class RecentsAdapter extends RecyclerView.Adapter<RecentsAdapter.ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_recent_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            Recents recent = recentsList.get(position);
            String name = recent.getUserName();
            // A null or empty name shows the number instead; the call on tap still passes the name
            // as stored.
            holder.uiTv_name.setText(name == null || name.isEmpty() ? recent.getMsisdn() : name);
            holder.uiTv_date.setText(recent.getCreatedDate());
            holder.uiTv_time.setText(recent.getCallTime());
            holder.uiTv_duration.setText(recent.getDuration());
            // ContactActivity.getInstance() must be non-null when a row is tapped.
            holder.itemView.setOnClickListener(v ->
                    ContactActivity.getInstance().checkAndInitiateCall(recent.getMsisdn(), recent.getUserName()));
        }

        @Override
        public int getItemCount() {
            return recentsList.size();
        }

        class ViewHolder extends RecyclerView.ViewHolder {
            TextView uiTv_name, uiTv_date, uiTv_time, uiTv_duration;

            ViewHolder(View itemView) {
                super(itemView);
                uiTv_name = itemView.findViewById(R.id.recycler_recentTv_name);
                uiTv_date = itemView.findViewById(R.id.recycler_recentTv_date);
                uiTv_time = itemView.findViewById(R.id.recycler_recentTv_time);
                uiTv_duration = itemView.findViewById(R.id.recycler_recentTv_duration);
            }
        }
    }
}
