/*
 * Hands a fixed array of fragments to a pager by position, with the page count read from the array
 * length on each call; destroyItem does nothing beyond what FragmentPagerAdapter already does.
 */
package adapter;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class PagerFragmentAdapter extends FragmentPagerAdapter {
    private Fragment[] fragments;
    /**
     * The initial 2 is replaced in the constructor.
     */
    private int count = 2;

    public PagerFragmentAdapter(FragmentManager fm,Fragment[] fragments) {
        super(fm);
        this.fragments = fragments;
        count = fragments.length;
    }
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        super.destroyItem(container, position, object);
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public int getCount() {
        count = fragments.length;
        return count;
    }
}
