/*
 * Feeds a pager with PAGE_NUM (3) pages, each a GraphFragment built from its position. Page titles
 * are read from titles by index, so titles needs at least three entries or getPageTitle throws.
 */
package org.dalneria.sunghwanjo.smokegram.ui.activity

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import org.dalneria.sunghwanjo.smokegram.ui.fragment.GraphFragment

class GraphPagerAdapter(fm: FragmentManager, val titles: Array<String>) : FragmentStatePagerAdapter(fm) {

    companion object {
        val PAGE_NUM = 3
    }

    override fun getCount(): Int {
        return PAGE_NUM
    }

    override fun getItem(position: Int): Fragment {
        return GraphFragment.newInstance(position)
    }

    override fun getPageTitle(position: Int): CharSequence {
        return titles[position]
    }

}
