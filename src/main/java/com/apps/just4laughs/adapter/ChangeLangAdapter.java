/*
 * Parses a JSON array of language entries with Gson and shows each entry as a radio button,
 * checked when its code matches selectedCode, ignoring case. A click moves selectedCode to the
 * picked entry, rebinds the whole list, then calls languageChanged on the activity passed in.
 * Selection lives in the adapter rather than in a radio group, so rebinding is what keeps a single
 * row checked.
 */
package com.apps.just4laughs.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.apps.just4laughs.R;
import com.apps.just4laughs.activities.LanguageActivity;
import com.apps.just4laughs.models.LanguageCodeModel;
import com.apps.just4laughs.utils.DebugLogManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the languages of languages.json with the current one checked. A pick checks that row and
 * is reported to LanguageActivity.languageChanged.
 */
public class ChangeLangAdapter extends RecyclerView.Adapter<ChangeLangAdapter.ViewHolder> {

    private final String TAG = "ChangeLangAdapter::";
    private final LanguageActivity mContext;
    private final List<LanguageCodeModel> languages;
    /**
     * The only selection state. Every bind compares against it, so if two entries share a code,
     * both rows show as checked.
     */
    private String selectedCode;

    public ChangeLangAdapter(LanguageActivity mContext, String languagesJson, String currentLangCode) {
        this.mContext = mContext;
        this.selectedCode = currentLangCode;
        List<LanguageCodeModel> parsed = new Gson().fromJson(languagesJson, new TypeToken<List<LanguageCodeModel>>() {
        }.getType());
        // Gson returns null for null or empty input; the adapter then falls back to an empty list
        // and shows no rows.
        languages = parsed != null ? parsed : new ArrayList<>();
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycler_language_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        LanguageCodeModel model = languages.get(position);
        holder.uiRb_language.setText(model.getLanguageName());
        // getLanguageCode must not be null, or binding the row throws.
        holder.uiRb_language.setChecked(model.getLanguageCode().equalsIgnoreCase(selectedCode));
        holder.uiRb_language.setOnClickListener(v -> {
            // The position is read at click time, so the entry matches the row the holder shows at
            // that moment.
            LanguageCodeModel picked = languages.get(holder.getBindingAdapterPosition());
            DebugLogManager.getInstance().logsForDebugging(TAG, "picked::" + picked.getLanguageCode());
            selectedCode = picked.getLanguageCode();
            // Rebinding every row is what unchecks the previously picked one.
            notifyDataSetChanged();
            // The activity is told only after the adapter's own state and display are updated.
            mContext.languageChanged(picked);
        });
    }

    @Override
    public int getItemCount() {
        return languages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final RadioButton uiRb_language;

        ViewHolder(View itemView) {
            super(itemView);
            uiRb_language = itemView.findViewById(R.id.recycler_languageRb_name);
        }
    }
}
