/*
 * Binds the fcc_view layout, which embeds the floating button menu layout as an include.
 * mapBindings fills eleven slots: the root in 0, the included menu's binding in 1, and nine views
 * found by ID in 2–10. The included binding is registered as a contained child. invalidateAll,
 * hasPendingBindings and executeBindings each forward to it, so a pass on this binding also drives
 * the child.
 */
package com.garrobex.keyboard.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

import com.garrobex.keyboard.R;

public class FccViewBindingImpl extends FccViewBinding  {

  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  static {
    sIncludes = new ViewDataBinding.IncludedLayouts(11);
    // The include sits under view slot 0 (the root), lands in slot 1 and is inflated from
    // fcc_floating_button_menu, which is why slot 1 is later cast to FccFloatingButtonMenuBinding.
    sIncludes.setIncludes(0, new String[] {"fcc_floating_button_menu"}, new int[] {1}, new int[] {R.layout.fcc_floating_button_menu});
    sViewsWithIds = new SparseIntArray();
    sViewsWithIds.put(R.id.fcc_target, 2);
    sViewsWithIds.put(R.id.up_fcc_caret, 3);
    sViewsWithIds.put(R.id.left_fcc_caret, 4);
    sViewsWithIds.put(R.id.down_fcc_caret, 5);
    sViewsWithIds.put(R.id.right_fcc_caret, 6);
    sViewsWithIds.put(R.id.fcc_nub, 7);
    sViewsWithIds.put(R.id.copy, 8);
    sViewsWithIds.put(R.id.paste, 9);
    sViewsWithIds.put(R.id.select, 10);
  }
  // views
  private final FccFloatingButtonMenuBinding floatingButtonMenuBinding;
  private long mDirtyFlags = -1L;

  public FccViewBindingImpl(DataBindingComponent bindingComponent, View root) {
    this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
  }
  private FccViewBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // Each cast slot matches sViewsWithIds, e.g. copy is slot 8 and down_fcc_caret is slot 5; the
    // arguments follow the abstract constructor's alphabetical field order.
    super(bindingComponent, root, 0
        , (android.widget.ImageView) bindings[8]
        , (android.widget.ImageView) bindings[5]
        , (android.widget.ImageView) bindings[7]
        , (android.widget.ImageView) bindings[2]
        , (com.garrobex.inputmethod.keyboard.inputboard.FccView) bindings[0]
        , (android.widget.ImageView) bindings[4]
        , (android.widget.ImageView) bindings[9]
        , (android.widget.ImageView) bindings[6]
        , (android.widget.ImageView) bindings[10]
        , (android.widget.ImageView) bindings[3]
        );
    this.fccView.setTag(null);
    this.floatingButtonMenuBinding = (FccFloatingButtonMenuBinding) bindings[1];
    // setContainedBinding makes the child's rebind requests go through this binding instead of
    // being scheduled on their own.
    setContainedBinding(this.floatingButtonMenuBinding);
    setRootTag(root);
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        mDirtyFlags = 0x1L;
    }
    // The child is invalidated as well, so a full refresh of this layout also reapplies the
    // included menu.
    floatingButtonMenuBinding.invalidateAll();
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    if (floatingButtonMenuBinding.hasPendingBindings()) {
        return true;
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
    executeBindingsOn(floatingButtonMenuBinding);
  }
}
