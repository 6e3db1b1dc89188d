/*
 * Keeps fragments and their titles in two parallel lists that only addFrag fills, so both stay the
 * same length and index-aligned. With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, only the visible
 * tab's fragment reaches the resumed state and the others stop at started.
 */
package com.apps.just4laughs.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of the contact screen, in the order they are added; the titles feed TabLayout.
 */
public class ContactsTabPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    public ContactsTabPagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /**
     * Adding a tab after the adapter is attached needs notifyDataSetChanged before the pager sees
     * the new count.
     */
    public void addFrag(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Always returns the same instance; FragmentPagerAdapter calls this only when no fragment
        // is attached yet for that position.
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }
}
