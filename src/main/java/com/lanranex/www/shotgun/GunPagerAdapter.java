package com.lanranex.www.shotgun;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Pager adapter that returns a fragment corresponding to
 * the pages of the gun switch
 */
public class GunPagerAdapter extends FragmentPagerAdapter {

    /**
     * Titles of the pages
     */
    private String[] titles = new String[] {"ShotGun", "Machine Gun", "Marine", "Whip", "Beretta"};

    /**
     * Constructor to call the FragmentPagerAdapter constructor
     *
     * @param fm     fragment manager
     */
    public GunPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    /**
     * Must match titles and the branches of getItem. Positions outside 0–4 would make getPageTitle(position) throw.
     */
    @Override
    public int getCount() {
        return 5;
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        return titles[position];
    }

    /**
     * Returns a new fragment per call. Position 4 and any other value map to GunFragment.
     */
    @Override
    public Fragment getItem(int position) {
        if (position == 0) {
            return new ShotgunFragment();
        } else if (position == 1) {
            return new MachineGunFragment();
        } else if (position == 2) {
            return new AirHornFragment();
        } else if (position == 3) {
            return new WhipFragment();
        } else {
            return new GunFragment();
        }
    }

}
