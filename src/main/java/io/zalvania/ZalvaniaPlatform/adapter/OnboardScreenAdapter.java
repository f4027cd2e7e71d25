/*
 * Shows one onboarding page per OnboardScreen in the list, building an OnboardFragment from the
 * item at that position. Being a FragmentStatePagerAdapter, off-screen pages may be destroyed and
 * rebuilt later through getItem.
 */
package io.zalvania.ZalvaniaPlatform.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import io.zalvania.ZalvaniaPlatform.classes.OnboardScreen;
import io.zalvania.ZalvaniaPlatform.fragment.OnboardFragment;

import java.util.ArrayList;

public class OnboardScreenAdapter extends FragmentStatePagerAdapter {

    public ArrayList<OnboardScreen> screens = new ArrayList<>();

    public OnboardScreenAdapter(FragmentManager fm, ArrayList<OnboardScreen> items) {
        super(fm);
        // Replaces the initial empty list with the caller's list, so the page count follows its
        // size.
        this.screens = items;
    }

    @Override
    public Fragment getItem(int position) {
        OnboardScreen screen = screens.get(position);
        return OnboardFragment.newInstance(screen);
    }

    @Override
    public int getCount() {
        return screens.size();
    }


}
