/*
 * Lacks the library's abstract tag-to-layout-id and BR-id-to-name lookups.
 */
package android.databinding;

import android.view.View;

import java.util.List;

/**
 * Stand-in for the data-binding library's mapper base class: maps an inflated layout id to the
 * binding class generated for it.
 */
public abstract class DataBinderMapper {
    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent, View view,
            int layoutId);

    public abstract ViewDataBinding getDataBinder(DataBindingComponent bindingComponent,
            View[] views, int layoutId);

    public abstract List<DataBinderMapper> collectDependencies();
}
