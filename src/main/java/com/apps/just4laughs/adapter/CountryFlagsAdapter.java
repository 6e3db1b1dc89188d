/*
 * Array adapter over Country items in which the closed spinner view and every drop-down row go
 * through bindRow, so both look the same. A row is reused when Android passes back a view and is
 * otherwise inflated from the layout given to the constructor.
 */
package com.apps.just4laughs.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.apps.just4laughs.R;
import com.apps.just4laughs.models.Country;

import java.util.ArrayList;

/**
 * Country spinner rows showing the country's name and calling code, e.g. "India (+91)".
 */
public class CountryFlagsAdapter extends ArrayAdapter<Country> {

    /**
     * This layout must contain a TextView with id country_name, because bindRow looks it up in
     * every row.
     */
    private final int layoutRes;

    public CountryFlagsAdapter(Context context, int layoutRes, ArrayList<Country> countries) {
        super(context, layoutRes, countries);
        this.layoutRes = layoutRes;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return bindRow(position, convertView, parent);
    }

    private View bindRow(int position, View convertView, ViewGroup parent) {
        // Reusing convertView skips inflation; only the text is rewritten, so every row has to go
        // through this same binding.
        View view = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(layoutRes, parent, false);
        // Only the parentheses are added here, so the "+" in "India (+91)" appears only if
        // country_code already contains it.
        Country country = getItem(position);
        ((TextView) view.findViewById(R.id.country_name)).setText(country.getCountry_name() + " (" + country.getCountry_code() + ")");
        return view;
    }
}
