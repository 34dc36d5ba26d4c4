/*
 * Declares the binding type for the statistics list layout: ten final StatsListEntry references
 * and a protected PrefsNameProvider model that the implementation reads when binding. Callers
 * supply data through setModel; the implementation stores the model, marks it dirty and requests a
 * rebind.
 */
package com.garrobex.keyboard.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.view.View;

import com.garrobex.inputmethod.core.settings.PrefsNameProvider;
import com.garrobex.inputmethod.core.settings.StatsListEntry;

public abstract class StatsListFragmentBinding extends ViewDataBinding {
  /**
   * Null until setModel is called; a null model binds every count as null and hides the views tied
   * to the stats flag.
   */
  protected PrefsNameProvider mModel;
  
  public final StatsListEntry statsEntry1;
  public final StatsListEntry statsEntry10;
  public final StatsListEntry statsEntry2;
  public final StatsListEntry statsEntry3;
  public final StatsListEntry statsEntry4;
  public final StatsListEntry statsEntry5;
  public final StatsListEntry statsEntry6;
  public final StatsListEntry statsEntry7;
  public final StatsListEntry statsEntry8;
  public final StatsListEntry statsEntry9;
  /**
   * Parameters arrive in lexical name order (1, 10, 2 … 9), not numeric order, so callers must
   * match that sequence.
   */
  protected StatsListFragmentBinding(DataBindingComponent _bindingComponent, View _root,
      int _localFieldCount, StatsListEntry statsEntry1, StatsListEntry statsEntry10,
      StatsListEntry statsEntry2, StatsListEntry statsEntry3, StatsListEntry statsEntry4,
      StatsListEntry statsEntry5, StatsListEntry statsEntry6, StatsListEntry statsEntry7,
      StatsListEntry statsEntry8, StatsListEntry statsEntry9) {
    super(_bindingComponent, _root, _localFieldCount);
    this.statsEntry1 = statsEntry1;
    this.statsEntry10 = statsEntry10;
    this.statsEntry2 = statsEntry2;
    this.statsEntry3 = statsEntry3;
    this.statsEntry4 = statsEntry4;
    this.statsEntry5 = statsEntry5;
    this.statsEntry6 = statsEntry6;
    this.statsEntry7 = statsEntry7;
    this.statsEntry8 = statsEntry8;
    this.statsEntry9 = statsEntry9;
  }
  public abstract void setModel(PrefsNameProvider model);
}
