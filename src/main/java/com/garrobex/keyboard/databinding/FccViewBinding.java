/*
 * Declares the binding type for the fcc_view layout. It holds final references to the FccView
 * root, four caret image views (up, down, left, right), a nub and a target image, and copy, paste
 * and select buttons. The protected constructor is the only place these fields are assigned, so a
 * subclass must resolve every view before calling it.
 */
package com.garrobex.keyboard.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;
import android.widget.ImageView;

import com.garrobex.inputmethod.keyboard.inputboard.FccView;

public abstract class FccViewBinding extends ViewDataBinding {
  public final ImageView copyButton;
  public final ImageView downCaret;
  public final ImageView fccNub;
  public final ImageView fccTarget;
  public final FccView fccView;
  public final ImageView leftCaret;
  public final ImageView pasteButton;
  public final ImageView rightCaret;
  public final ImageView selectButton;
  public final ImageView upCaret;
  protected FccViewBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, ImageView copyButton, ImageView downCaret, ImageView fccNub,
      ImageView fccTarget, FccView fccView, ImageView leftCaret, ImageView pasteButton,
      ImageView rightCaret, ImageView selectButton, ImageView upCaret) {
    super(_bindingComponent, _root, _localFieldCount);
    this.copyButton = copyButton;
    this.downCaret = downCaret;
    this.fccNub = fccNub;
    this.fccTarget = fccTarget;
    this.fccView = fccView;
    this.leftCaret = leftCaret;
    this.pasteButton = pasteButton;
    this.rightCaret = rightCaret;
    this.selectButton = selectButton;
    this.upCaret = upCaret;
  }
}
