/*
 * Declares the binding type for the floating button menu layout. It holds final references to the
 * menu root and to its cut, select-all and more image buttons, all set once through the protected
 * constructor, which also passes the observable-slot count up to ViewDataBinding.
 */
package com.garrobex.keyboard.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.inputmethod.keyboard.inputboard.FccFloatingButtonMenu;

public abstract class FccFloatingButtonMenuBinding extends ViewDataBinding {
  public final ImageView cutButton;
  public final FccFloatingButtonMenu floatingButtonMenu;
  public final ImageView moreButton;
  public final ImageView selectAllButton;
  protected FccFloatingButtonMenuBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, ImageView cutButton, FccFloatingButtonMenu floatingButtonMenu,
      ImageView moreButton, ImageView selectAllButton) {
    super(_bindingComponent, _root, _localFieldCount);
    this.cutButton = cutButton;
    this.floatingButtonMenu = floatingButtonMenu;
    this.moreButton = moreButton;
    this.selectAllButton = selectAllButton;
  }
}
