package com.garrobex.inputmethod.core.settings.customsymbolpage;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.garrobex.keyboard.R;

/**
 * The drag shadow paints the selected-symbol background behind a drawing of the dragged view, with
 * the touch point at its center.
 */
public class SymbolDragShadowBuilder extends View.DragShadowBuilder {

    private Context context;

    public SymbolDragShadowBuilder(View view, Context context) {
        super(view);
        // Context used to resolve the shadow background color.
        this.context = context;

    }

    // Defines a callback that draws the drag shadow in a Canvas that
    // the system constructs from the dimensions passed in
    // onProvideShadowMetrics().
    @Override
    public void onDrawShadow(Canvas canvas) {
        // Draws the background color for the drag shadow image.
        canvas.drawColor(ContextCompat.getColor(context, R.color.symbol_selected_background_color));
        // Draw the drag shadow content.
        getView().draw(canvas);
    }

    // Defines a callback that sends the drag shadow dimensions and touch point
    // back to the
    // system.
    @Override
    public void onProvideShadowMetrics(Point size, Point touch) {
        // Defines local variables
        int width, height;
        // The shadow has the size of the original View
        height = getView().getHeight();
        // The shadow uses the view's current laid-out size. The touch point uses integer division,
        // so a 75 px width gives x = 37.
        width = getView().getWidth();
        // Sets the size parameter's width and height values. These
        // get back to the system through the size parameter.
        size.set(width, height);
        // Sets the touch point's position to be in the middle of
        // the drag
        // shadow
        touch.set(width / 2, height / 2);
    }
}
