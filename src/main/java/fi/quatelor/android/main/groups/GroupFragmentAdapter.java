/*
 * Supplies the group screen's pages, one fragment per Positions constant in declaration order.
 * getCount is the enum length, so a new constant adds a page, and getItem builds a new fragment on
 * each call.
 */
package fi.quatelor.android.main.groups;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

public class GroupFragmentAdapter extends FragmentStatePagerAdapter {

    private enum Positions {
        GROUP_ROUTES, MEMBERS
    };

    public GroupFragmentAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        Fragment frag = null;

        // Position 1 maps to MEMBERS, which shares the default branch; a position past the enum
        // length throws ArrayIndexOutOfBoundsException.
        switch (Positions.values()[position]) {
            case GROUP_ROUTES: {
                frag = new GroupRoutesFragment();
                break;
            }
            case MEMBERS:
            default: {
                frag = new GroupMembersFragment();
                break;
            }
        }
        return frag;
    }

    @Override
    public int getCount() {
        return Positions.values().length;
    }

}
