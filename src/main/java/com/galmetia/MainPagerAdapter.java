/*
 * Backs a two-page swipe view of backup sources: position 0 builds a DriveBackupFragment and
 * position 1 a LocalBackupFragment, each page titled by a string resource resolved once in the
 * constructor.
 */
package com.galmetia;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

class MainPagerAdapter extends FragmentStatePagerAdapter {

    private final String[] titles = new String[2];

    MainPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        titles[0] = context.getString(R.string.google_drive);
        titles[1] = context.getString(R.string.phone_storage);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new DriveBackupFragment();
            case 1:
                return new LocalBackupFragment();
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        // The page count comes from the titles array, so a new page needs a slot there and a
        // matching case in getItem.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
