/*
 * Binds the statistics list layout to a PrefsNameProvider model. Ten observable string counts feed
 * the stat counts of ten entries, and one boolean from isStatsVisible switches four views between
 * VISIBLE and GONE. State lives in a dirty-flag bitmask: bits 0x1–0x200 each mark one observable,
 * 0x400 marks a new model and 0x800 a full invalidation. setModel and observable callbacks
 * (through onFieldChange) set bits and request a rebind. executeBindings then snapshots and clears
 * the mask, rereads only the dirty values, re-registers listeners and pushes the results into the
 * views.
 */
package com.garrobex.keyboard.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.util.SparseIntArray;
import android.view.View;

public class StatsListFragmentBindingImpl extends StatsListFragmentBinding  {

  private static final ViewDataBinding.IncludedLayouts sIncludes;
  private static final SparseIntArray sViewsWithIds;
  static {
    // With no includes and no ID table, mapBindings locates all thirteen views by their tags
    // alone.
    sIncludes = null;
    sViewsWithIds = null;
  }
  // views
  private final android.widget.ScrollView mboundView0;
  /**
   * Slot 10 (a plain View) and slot 8 (a TextView) are kept only so their visibility can follow
   * the stats flag.
   */
  private final android.view.View mboundView10;
  private final android.widget.TextView mboundView8;
  /**
   * Starts with all bits set; the constructor's invalidateAll narrows it to 0x800, the
   * full-refresh bit.
   */
  private long mDirtyFlags = -1L;

  public StatsListFragmentBindingImpl(DataBindingComponent bindingComponent, View root) {
    // Thirteen slots: the root in 0, the ten entries, and the two visibility-only views in 8 and
    // 10.
    this(bindingComponent, root, mapBindings(bindingComponent, root, 13, sIncludes, sViewsWithIds));
  }
  private StatsListFragmentBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
    // The 10 is the number of observable slots, one for each count field registered in
    // executeBindings (IDs 0–9). Entry slots are scattered: statsEntry1 is slot 7, statsEntry10
    // slot 5, statsEntry3 slot 12, statsEntry9 slot 1.
    super(bindingComponent, root, 10
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[7]
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[5]
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[2]
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[12]
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[6]
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[11]
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[4]
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[3]
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[9]
        , (com.garrobex.inputmethod.core.settings.StatsListEntry) bindings[1]
        );
    // Each captured view has its tag cleared; setRootTag then attaches this binding to the root.
    this.statsEntry1.setTag(null);
    this.statsEntry10.setTag(null);
    this.statsEntry2.setTag(null);
    this.statsEntry3.setTag(null);
    this.statsEntry4.setTag(null);
    this.mboundView0 = (android.widget.ScrollView) bindings[0];
    this.mboundView0.setTag(null);
    this.mboundView10 = (android.view.View) bindings[10];
    this.mboundView10.setTag(null);
    this.mboundView8 = (android.widget.TextView) bindings[8];
    this.mboundView8.setTag(null);
    this.statsEntry5.setTag(null);
    this.statsEntry6.setTag(null);
    this.statsEntry7.setTag(null);
    this.statsEntry8.setTag(null);
    this.statsEntry9.setTag(null);
    setRootTag(root);
    // The first pass therefore enters every block below, since each mask contains 0x800.
    invalidateAll();
  }

  @Override
  public void invalidateAll() {
    synchronized(this) {
        // 0x800 is inside every mask tested in executeBindings (0xc00 and 0xc01 through 0xe00), so
        // a full invalidation rereads all counts and the visibility flag. Assigning instead of
        // OR-ing loses nothing, because this bit alone already forces every branch.
        mDirtyFlags = 0x800L;
    }
    requestRebind();
  }

  @Override
  public boolean hasPendingBindings() {
    // True while any bit is set, including bits from observables that fired since the last pass.
    synchronized(this) {
        if (mDirtyFlags != 0) {
            return true;
        }
    }
    return false;
  }

  @Override
  public void setModel(com.garrobex.inputmethod.core.settings.PrefsNameProvider Model) {
    // The model is stored before the flag is set, so the pass reads the new reference. Bit 0x400
    // is in every mask, so a new model rereads all ten counts and the visibility flag and moves
    // the listeners onto the new model's observables.
    this.mModel = Model;
    synchronized(this) {
        mDirtyFlags |= 0x400L;
    }
    // notifyPropertyChanged informs listeners on this binding that the model property changed;
    // requestRebind then schedules executeBindings.
    notifyPropertyChanged(1);
    super.requestRebind();
  }

  @Override
  protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
    // localFieldId is the slot given to updateRegistration, and slot N sets dirty bit 1 << N.
    // Slots are not in entry order: 0 is statsEntry7Count, 1 entry 5, 2 entry 2, 3 entry 8, 4
    // entry 3, 5 entry 1, 6 entry 6, 7 entry 4, 8 entry 9, 9 entry 10. A true return tells the
    // base class that a rebind is needed.
    switch (localFieldId) {
      case 0 :
        return onModelFieldChange0((android.databinding.ObservableField<java.lang.String>) object, fieldId);
      case 1 :
        return onModelFieldChange1((android.databinding.ObservableField<java.lang.String>) object, fieldId);
      case 2 :
        return onModelFieldChange2((android.databinding.ObservableField<java.lang.String>) object, fieldId);
      case 3 :
        return onModelFieldChange3((android.databinding.ObservableField<java.lang.String>) object, fieldId);
      case 4 :
        return onModelFieldChange4((android.databinding.ObservableField<java.lang.String>) object, fieldId);
      case 5 :
        return onModelFieldChange5((android.databinding.ObservableField<java.lang.String>) object, fieldId);
      case 6 :
        return onModelFieldChange6((android.databinding.ObservableField<java.lang.String>) object, fieldId);
      case 7 :
        return onModelFieldChange7((android.databinding.ObservableField<java.lang.String>) object, fieldId);
      case 8 :
        return onModelFieldChange8((android.databinding.ObservableField<java.lang.String>) object, fieldId);
      case 9 :
        return onModelFieldChange9((android.databinding.ObservableField<java.lang.String>) object, fieldId);
    }
    // An unknown slot ID reports no change, so no rebind follows.
    return false;
  }
  private boolean onModelFieldChange0(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    // Only fieldId 0, the catch-all property ID that an ObservableField reports when set, marks
    // the slot dirty; e.g. statsEntry7Count.set(...) sets bit 0x1.
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        return true;
    }
    return false;
  }
  private boolean onModelFieldChange1(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x2L;
        }
        return true;
    }
    return false;
  }
  private boolean onModelFieldChange2(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x4L;
        }
        return true;
    }
    return false;
  }
  private boolean onModelFieldChange3(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x8L;
        }
        return true;
    }
    return false;
  }
  private boolean onModelFieldChange4(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x10L;
        }
        return true;
    }
    return false;
  }
  private boolean onModelFieldChange5(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x20L;
        }
        return true;
    }
    return false;
  }
  private boolean onModelFieldChange6(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x40L;
        }
        return true;
    }
    return false;
  }
  private boolean onModelFieldChange7(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x80L;
        }
        return true;
    }
    return false;
  }
  private boolean onModelFieldChange8(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x100L;
        }
        return true;
    }
    return false;
  }
  private boolean onModelFieldChange9(android.databinding.ObservableField<java.lang.String> Model, int fieldId) {
    if (fieldId == 0) {
        synchronized(this) {
            mDirtyFlags |= 0x200L;
        }
        return true;
    }
    return false;
  }

  @Override
  protected void executeBindings() {
    long dirtyFlags = 0;
    String modelStatsEntry1CountGet = null;
    String modelStatsEntry2CountGet = null;
    String modelStatsEntry3CountGet = null;
    String modelStatsEntry4CountGet = null;
    String modelStatsEntry5CountGet = null;
    String modelStatsEntry6CountGet = null;
    String modelStatsEntry7CountGet = null;
    String modelStatsEntry8CountGet = null;
    String modelStatsEntry9CountGet = null;
    String modelStatsEntry10CountGet = null;
    com.garrobex.inputmethod.core.settings.PrefsNameProvider model = mModel;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry1Count = null;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry2Count = null;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry3Count = null;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry4Count = null;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry5Count = null;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry6Count = null;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry7Count = null;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry8Count = null;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry9Count = null;
    android.databinding.ObservableField<java.lang.String> modelStatsEntry10Count = null;
    boolean modelStatsVisible = false;
    int modelStatsVisibleViewVISIBLEViewGONE = 0;

    // The mask is snapshot and cleared under the lock, so a change that lands while this pass runs
    // sets a fresh bit and triggers another pass instead of being lost.
    synchronized(this) {
        dirtyFlags = mDirtyFlags;
        mDirtyFlags = 0;
    }
    // 0xfff covers all twelve bits from 0x1 to 0x800, so any pending change enters the read phase.
    if ((dirtyFlags & 0xfffL) != 0) {


        // Each mask is 0xc00 plus the field's own bit, so the count is reread on a new model, on a
        // full refresh, or when its own observable fires. E.g. a change on slot 0 leaves
        // dirtyFlags at 0x1, and 0x1 & 0xc01 is non-zero, so only statsEntry7Count is reread.
        if ((dirtyFlags & 0xc01L) != 0) {

                if (model != null) {
                    // read model.statsEntry7Count
                    modelStatsEntry7Count = model.statsEntry7Count;
                }
                // Re-registering keeps slot 0 listening to the model's current observable; with a
                // null model the reference is null and the slot's listener is dropped.
                updateRegistration(0, modelStatsEntry7Count);

                if (modelStatsEntry7Count != null) {
                    // read model.statsEntry7Count.get()
                    modelStatsEntry7CountGet = modelStatsEntry7Count.get();
                }
        }
        if ((dirtyFlags & 0xc02L) != 0) {

                if (model != null) {
                    // read model.statsEntry5Count
                    modelStatsEntry5Count = model.statsEntry5Count;
                }
                updateRegistration(1, modelStatsEntry5Count);

                if (modelStatsEntry5Count != null) {
                    // read model.statsEntry5Count.get()
                    modelStatsEntry5CountGet = modelStatsEntry5Count.get();
                }
        }
        if ((dirtyFlags & 0xc04L) != 0) {

                if (model != null) {
                    // read model.statsEntry2Count
                    modelStatsEntry2Count = model.statsEntry2Count;
                }
                updateRegistration(2, modelStatsEntry2Count);

                if (modelStatsEntry2Count != null) {
                    // read model.statsEntry2Count.get()
                    modelStatsEntry2CountGet = modelStatsEntry2Count.get();
                }
        }
        if ((dirtyFlags & 0xc08L) != 0) {

                if (model != null) {
                    // read model.statsEntry8Count
                    modelStatsEntry8Count = model.statsEntry8Count;
                }
                updateRegistration(3, modelStatsEntry8Count);

                if (modelStatsEntry8Count != null) {
                    // read model.statsEntry8Count.get()
                    modelStatsEntry8CountGet = modelStatsEntry8Count.get();
                }
        }
        // Visibility has no observable of its own, so it is reread only on 0x400 or 0x800; a count
        // change alone leaves the four views as they are.
        if ((dirtyFlags & 0xc00L) != 0) {


                // A null model leaves modelStatsVisible false, which maps to View.GONE.
                if (model != null) {
                    // read model.statsVisible
                    modelStatsVisible = model.isStatsVisible();
                }
            if((dirtyFlags & 0xc00L) != 0) {
                if(modelStatsVisible) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }


                // read model.statsVisible ? View.VISIBLE : View.GONE
                modelStatsVisibleViewVISIBLEViewGONE = ((modelStatsVisible) ? (View.VISIBLE) : (View.GONE));
        }
        if ((dirtyFlags & 0xc10L) != 0) {

                if (model != null) {
                    // read model.statsEntry3Count
                    modelStatsEntry3Count = model.statsEntry3Count;
                }
                updateRegistration(4, modelStatsEntry3Count);

                if (modelStatsEntry3Count != null) {
                    // read model.statsEntry3Count.get()
                    modelStatsEntry3CountGet = modelStatsEntry3Count.get();
                }
        }
        if ((dirtyFlags & 0xc20L) != 0) {

                if (model != null) {
                    // read model.statsEntry1Count
                    modelStatsEntry1Count = model.statsEntry1Count;
                }
                updateRegistration(5, modelStatsEntry1Count);

                if (modelStatsEntry1Count != null) {
                    // read model.statsEntry1Count.get()
                    modelStatsEntry1CountGet = modelStatsEntry1Count.get();
                }
        }
        if ((dirtyFlags & 0xc40L) != 0) {

                if (model != null) {
                    // read model.statsEntry6Count
                    modelStatsEntry6Count = model.statsEntry6Count;
                }
                updateRegistration(6, modelStatsEntry6Count);

                if (modelStatsEntry6Count != null) {
                    // read model.statsEntry6Count.get()
                    modelStatsEntry6CountGet = modelStatsEntry6Count.get();
                }
        }
        if ((dirtyFlags & 0xc80L) != 0) {

                if (model != null) {
                    // read model.statsEntry4Count
                    modelStatsEntry4Count = model.statsEntry4Count;
                }
                updateRegistration(7, modelStatsEntry4Count);

                if (modelStatsEntry4Count != null) {
                    // read model.statsEntry4Count.get()
                    modelStatsEntry4CountGet = modelStatsEntry4Count.get();
                }
        }
        // 0xd00 is 0xc00 plus 0x100 (slot 8, statsEntry9Count); 0xe00 below is 0xc00 plus 0x200
        // (slot 9, statsEntry10Count).
        if ((dirtyFlags & 0xd00L) != 0) {

                if (model != null) {
                    // read model.statsEntry9Count
                    modelStatsEntry9Count = model.statsEntry9Count;
                }
                updateRegistration(8, modelStatsEntry9Count);

                if (modelStatsEntry9Count != null) {
                    // read model.statsEntry9Count.get()
                    modelStatsEntry9CountGet = modelStatsEntry9Count.get();
                }
        }
        if ((dirtyFlags & 0xe00L) != 0) {

                if (model != null) {
                    // read model.statsEntry10Count
                    modelStatsEntry10Count = model.statsEntry10Count;
                }
                updateRegistration(9, modelStatsEntry10Count);

                if (modelStatsEntry10Count != null) {
                    // read model.statsEntry10Count.get()
                    modelStatsEntry10CountGet = modelStatsEntry10Count.get();
                }
        }
    }
    // The write phase uses the same masks as the reads, so a view is updated only when its value
    // was recomputed; a null model or a null observable writes a null count.
    if ((dirtyFlags & 0xc20L) != 0) {

        this.statsEntry1.setStatCount(modelStatsEntry1CountGet);
    }
    if ((dirtyFlags & 0xe00L) != 0) {

        this.statsEntry10.setStatCount(modelStatsEntry10CountGet);
    }
    if ((dirtyFlags & 0xc04L) != 0) {

        this.statsEntry2.setStatCount(modelStatsEntry2CountGet);
    }
    if ((dirtyFlags & 0xc10L) != 0) {

        this.statsEntry3.setStatCount(modelStatsEntry3CountGet);
    }
    if ((dirtyFlags & 0xc80L) != 0) {

        this.statsEntry4.setStatCount(modelStatsEntry4CountGet);
    }
    // Only slots 10 and 8 and entries 5 and 8 follow the stats flag; the other entries are never
    // hidden here.
    if ((dirtyFlags & 0xc00L) != 0) {

        this.mboundView10.setVisibility(modelStatsVisibleViewVISIBLEViewGONE);
        this.mboundView8.setVisibility(modelStatsVisibleViewVISIBLEViewGONE);
        this.statsEntry5.setVisibility(modelStatsVisibleViewVISIBLEViewGONE);
        this.statsEntry8.setVisibility(modelStatsVisibleViewVISIBLEViewGONE);
    }
    if ((dirtyFlags & 0xc02L) != 0) {

        // statsEntry5 is updated by two blocks under different masks: its visibility above and its
        // count here.
        this.statsEntry5.setStatCount(modelStatsEntry5CountGet);
    }
    if ((dirtyFlags & 0xc40L) != 0) {

        this.statsEntry6.setStatCount(modelStatsEntry6CountGet);
    }
    if ((dirtyFlags & 0xc01L) != 0) {

        this.statsEntry7.setStatCount(modelStatsEntry7CountGet);
    }
    if ((dirtyFlags & 0xc08L) != 0) {

        this.statsEntry8.setStatCount(modelStatsEntry8CountGet);
    }
    if ((dirtyFlags & 0xd00L) != 0) {

        this.statsEntry9.setStatCount(modelStatsEntry9CountGet);
    }
  }
}
