/*
 * Supplies two pages to a view pager, expense then income, each a new GraphFragment whose
 * "CategoryTypeArg" argument is "Expense" or "Income"; page titles come from string resources in
 * the same order, and their count sets the page count.
 */
package com.galmetia;

import android.content.Context;
import android.os.Bundle;

class GraphPagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    private final String[] titles;

    GraphPagerAdapter(Context context, android.support.v4.app.FragmentManager fm) {
        super(fm);
        titles = new String[2];
        titles[0] = context.getString(R.string.expense);
        titles[1] = context.getString(R.string.income);
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        android.support.v4.app.Fragment fragment;
        Bundle args;

        // Positions 0 and 1 match the title indices; any other position returns null without
        // setting arguments.
        switch (position) {
            case 0:
                args = new Bundle();
                args.putString("CategoryTypeArg", "Expense");
                fragment = new GraphFragment();
                break;
            case 1:
                args = new Bundle();
                args.putString("CategoryTypeArg", "Income");
                fragment = new GraphFragment();
                break;
            default:
                return null;
        }

        fragment.setArguments(args);

        return fragment;
    }
}
