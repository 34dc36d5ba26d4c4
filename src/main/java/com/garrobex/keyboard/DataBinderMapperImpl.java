/*
 * Maps a layout resource ID and its inflated root view to the matching binding object for three
 * layouts. The layout ID is first turned into a case number 1–3 through a lookup table. The root
 * view's tag is then compared with a fixed layout tag string before the binding class for that
 * layout is constructed. Unknown layouts yield null, and collectDependencies hands back the base
 * adapters mapper.
 */
package com.garrobex.keyboard;

import android.databinding.DataBinderMapper;
import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.garrobex.keyboard.databinding.FccFloatingButtonMenuBindingImpl;
import com.garrobex.keyboard.databinding.StatsListFragmentBindingImpl;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Maps a layout resource ID to the case number used by the switch below; the capacity of 3
   * matches the three entries.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(3);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fcc_floating_button_menu, 1);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fcc_view, 2);
    INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.stats_list_fragment, 3);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
      int layoutId) {
    // SparseIntArray.get returns 0 for an absent key, so any layout outside the table skips to the
    // null return; e.g. R.layout.fcc_view yields 2.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = view.getTag();
      // Every case compares the tag against a fixed string, so a view without a tag is rejected
      // before the switch.
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  1: {
          if("layout/fcc_floating_button_menu_0".equals(tag)) {
            return new FccFloatingButtonMenuBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fcc_floating_button_menu is invalid. Received: " + tag);
        }
        case  2: {
          if("layout/fcc_view_0".equals(tag)) {
            return new com.garrobex.keyboard.databinding.FccViewBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for fcc_view is invalid. Received: " + tag);
        }
        case  3: {
          if("layout/stats_list_fragment_0".equals(tag)) {
            return new StatsListFragmentBindingImpl(bindingComponent, view);
          }
          throw new IllegalArgumentException("The tag for stats_list_fragment is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View[] views,
      int layoutId) {
    // Null or empty arrays return null. For a known layout the first view must carry a tag, but no
    // case here builds a binding from several roots, so the result is null either way.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    result.add(new com.android.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }
}
