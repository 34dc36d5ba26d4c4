/*
 * A compound view that shows one statistic as an icon, a title and a count, inflated from its own
 * layout into this RelativeLayout. The values come from XML attributes at construction and can be
 * replaced later through the three setters.
 */
package com.garrobex.inputmethod.core.settings;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.inputmethod.core.utils.Logger2;
import com.garrobex.keyboard.R;

public class StatsListEntry extends RelativeLayout {
    private static final String TAG = StatsListEntry.class.getCanonicalName();

    ImageView icon;
    TextView title;
    TextView count;

    public StatsListEntry(Context context, AttributeSet attributes) {
        super(context, attributes);
        init(context, attributes);
    }

    private void init(Context context, AttributeSet attributeSet) {
        inflate(context, R.layout.stats_list_entry, this);
        // Children cannot take focus, so focus and clicks go to the entry as a whole.
        setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        icon = (ImageView) findViewById(R.id.statsEntryIcon);
        title = (TextView) findViewById(R.id.statsEntryTitle);
        count = (TextView) findViewById(R.id.statsEntryCount);

        if (attributeSet != null) {
            TypedArray customAttributes = context.getTheme().obtainStyledAttributes(attributeSet,
                    com.garrobex.keyboard.Styleables.Attrs.StatsListEntry, 0, 0);
            Drawable icon = null;
            String title = "";
            String count = "";
            try {
                // Indices follow the styleable: 0 is the count, 1 the icon and 2 the title. If a
                // read throws, the values read before it are kept and the rest stay "" or null.
                // The finally block recycles the array in either case.
                icon = customAttributes.getDrawable(1);
                title = customAttributes.getString(2);
                count = customAttributes.getString(0);
            } catch (Exception e) {
                Logger2.verbose(TAG, "Error loading attributes.");
            } finally {
                customAttributes.recycle();
            }
            setStatTitle(title);
            setStatCount(count);
            setStatIcon(icon);
        }
    }

    public void setStatIcon(Drawable icon) {
        // A null icon leaves the layout's drawable in place, so an entry with no icon attribute
        // keeps the default image.
        if (icon != null) {
            this.icon.setImageDrawable(icon);
        }
    }

    public void setStatCount(String count) {
        this.count.setText(count);
    }

    public void setStatTitle(String title) {
        this.title.setText(title);
    }
}
