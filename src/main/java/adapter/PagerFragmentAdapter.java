package adapter;

import android.view.ViewGroup;

import androidx.fragment.app.d_2;
import androidx.fragment.app.j_2;
import androidx.fragment.app.n_2;

public class PagerFragmentAdapter extends n_2 {
    private d_2[] fragments;
    private int count = 2;

    public PagerFragmentAdapter(j_2 fm,d_2[] fragments) {
        super(fm);
        this.fragments = fragments;
        count = fragments.length;
    }
    @Override
    public void a(ViewGroup container, int position, Object object) {
        super.a(container, position, object);
    }

    @Override
    public d_2 m(int position) {
        // position must lie within the fragments array.
        return fragments[position];
    }

    @Override
    public int c() {
        // The count is recomputed from the array on every call, so it always equals
        // fragments.length.
        count = fragments.length;
        return count;
    }
}
