/*
 * Supplies ViewPager2 with one ObjectFragment page per entry in the session's list of objects by
 * category, each built on demand from its page position.
 */
package com.calmenia.mbc.adapters;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.calmenia.mbc.gui.ObjectFragment;
import com.calmenia.mbc.gui.Session;

public class ViewPagerAdapter extends FragmentStateAdapter
{
    public ViewPagerAdapter(FragmentActivity fragmentActivity)
    {
        super(fragmentActivity);
    }

    @Override
    public Fragment createFragment(int position) {
        // Return a new fragment instance in createFragment(int)
        return ObjectFragment.newInstance(position);
    }

    @Override
    public int getItemCount() {
        // Read on each call, so the page count follows the shared session list; the pager only
        // picks up changes to that list when it is notified.
        return Session._objectsByCategory.size();
    }
}
