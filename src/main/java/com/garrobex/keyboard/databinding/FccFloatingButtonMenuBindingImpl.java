/*
 * Builds the floating button menu binding from an inflated root. mapBindings collects the root and
 * three image views found by ID into a four-slot array, and the private constructor casts each
 * slot into its field. invalidateAll then schedules a first pass. No values are bound here, so the
 * dirty flag only records that a pass is pending.
 */
package com.garrobex.keyboard.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.garrobex.keyboard.R;

public class FccFloatingButtonMenuBindingImpl extends FccFloatingButtonMenuBinding  {

  private static final ViewDataBinding.IncludedLayouts sIncludes = null;
  /**
   * Maps a view ID to its slot index in the bindings array; slot 0 is the root, so the IDs start
   * at 1.
   */
  private static final SparseIntArray sViewsWithIds = new SparseIntArray();
  static {
    sViewsWithIds.put(R.id.cut, 1);
    sViewsWithIds.put(R.id.select_all, 2);
    sViewsWithIds.put(R.id.more, 3);
  }
  private long mDirtyFlags = -1L;

  public FccFloatingButtonMenuBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
  }
  private FccFloatingButtonMenuBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Slot order follows sViewsWithIds (1 cut, 2 select_all, 3 more), while the arguments follow
    // the abstract constructor: cut, menu root, more, select-all.
    super(bindingComponent, root, 0
        , (android.widget.ImageView) bindings[1]
        , (com.garrobex.inputmethod.keyboard.inputboard.FccFloatingButtonMenu) bindings[0]
        , (android.widget.ImageView) bindings[3]
        , (android.widget.ImageView) bindings[2]
        );
    this.floatingButtonMenu.setTag(null);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
  }
}
