/*
 * Supplies the symbol tab pages to a pager, asking the tabs controller to build each page and
 * taking the page count from the size of the controller's tab list. The page view itself is the
 * key object returned to the pager, which is why isViewFromObject compares by identity.
 */
package com.garrobex.inputmethod.core.settings.customsymbolpage;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;

public class SymbolPagerAdapter extends PagerAdapter {
    private final SparseArray<LinearLayout> layoutCache = new SparseArray<LinearLayout>();
    private AdapterView.OnItemLongClickListener itemLongClickListener;
    private AdapterView.OnItemClickListener itemClickListener;
    private SymbolTabsController tabsController;

    public SymbolPagerAdapter(SymbolTabsController tabsController,
                              AdapterView.OnItemClickListener itemClickListener,
                              AdapterView.OnItemLongClickListener itemLongClickListener) {
        this.tabsController = tabsController;
        this.itemClickListener = itemClickListener;
        this.itemLongClickListener = itemLongClickListener;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Any page cached for this position is dropped and a fresh one is built every time, so a
        // page that is created again also registers its grid adapter in the controller again.
        final LinearLayout tabView = layoutCache.get(position);
        if (tabView != null) {
            layoutCache.remove(position);
        }

        final LinearLayout tabLayout = tabsController.createTabView(position,
                container, 
                itemClickListener,
                itemLongClickListener);

        container.addView(tabLayout);
        layoutCache.put(position, tabLayout);

        return tabLayout;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detaches the view; the cache entry stays until the position is instantiated again.
        if (object instanceof View) {
            container.removeView((View)object);
        }
    }

    @Override
    public int getCount() {
        return tabsController.getTabs().size();
    }

    public void updateTabFilter(CharSequence text, int tabIndex) {
        tabsController.setTabFilter(text, tabIndex);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

}
