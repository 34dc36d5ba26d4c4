/*
 * A floating "more" button that fans out a cut button and a select-all button and forwards their
 * touches to an FccView listener. After inflation the buttons are looked up and their handlers
 * attached; the first dispatchDraw records the more button's position as the origin and collapses
 * the other buttons onto it. Tapping more plays feedback and toggles between expanded, where the
 * buttons grow and move to fixed offsets from the origin while more shrinks to 0.8, and collapsed,
 * where they shrink to 0 at the origin. Cut copies on press and cuts on release, then collapses;
 * select-all begins on press and completes on release.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.ImageView;

import com.garrobex.inputmethod.core.SoundFeedback;
import com.garrobex.inputmethod.core.utils.DisplayUtils;
import com.garrobex.inputmethod.keyboard.Keyboard2;
import com.garrobex.inputmethod.keyboard.KeyboardController;
import com.garrobex.keyboard.R;

/**
 * Menu with buttons to access cut and select all commands.
 */
public final class FccFloatingButtonMenu extends android.support.constraint.ConstraintLayout {

    private ImageView moreButton;
    private ImageView cutButton;
    private ImageView selectAllButton;
    /**
     * Holds cut then select-all; both loops skip null entries.
     */
    private ImageView[] menuButtons;
    /**
     * The origin is captured once, on the first draw, when layout has placed the more button.
     */
    private float originX;
    private float originY;
    private boolean positioned;
    private boolean expanded;
    /**
     * 50 dp converted to pixels, for example 100 px at density 2; selectAllOffset is 7 dp, or 14
     * px.
     */
    private final float cutOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
      50, getResources().getDisplayMetrics());
    private final float selectAllOffset = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
      7, getResources().getDisplayMetrics());
    private final KeyboardController keyboard;
    private final int defaultHeight;
    private FccView listener;

    public void setListener(FccView bbFloatingCursorController) {
        this.listener = bbFloatingCursorController;
    }

    public FccFloatingButtonMenu(final Context context, final AttributeSet attrs) {
        super(context, attrs);

        this.keyboard = KeyboardController.getInstance();
        this.defaultHeight = DisplayUtils.getDefaultKeyboardHeight(getContext().getResources());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        this.moreButton = (ImageView) findViewById(R.id.more);
        this.moreButton.setImageResource(R.drawable.ic_fcc_more_active_45dp);
        this.cutButton = (ImageView) findViewById(R.id.cut);
        this.selectAllButton = (ImageView) findViewById(R.id.select_all);

        this.menuButtons = new ImageView[] {cutButton, selectAllButton};

        setupTouchListeners();
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = DisplayUtils.getKeyboardWidth(getContext().getResources());

        // Fall back to the default height when no keyboard height is known.
        final Keyboard2 keyboard = this.keyboard.getAlternateKeyboard();
        // Same sizing as the clipboard view: keyboard width, and the alternate keyboard's height
        // or the default when it is missing or 0.
        int height = keyboard != null && keyboard.layoutHeight != 0 ? keyboard.layoutHeight : this.defaultHeight;

        width += getPaddingLeft() + getPaddingRight();
        height += getPaddingTop() + getPaddingBottom();

        setMeasuredDimension(width, height);

        // Passes the fixed size down as EXACTLY specs for the children.
        super.onMeasure(
        MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
    }

    private void setupTouchListeners() {
        this.moreButton.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            sendCommand();
            toggle();
          }
        });
        this.cutButton.setOnTouchListener(getCutTouchListener());
        this.selectAllButton.setOnTouchListener(getSelectAllTouchListener());
    }


    @Override
    public void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        //init view position
        if (!positioned) {
            originX = this.moreButton.getX();
            originY = this.moreButton.getY();

            // Set before collapseAll so later draws never move the origin again.
            positioned = true;

            collapseAll();
        }
    }

    private void toggle() {
        // Expanded state shrinks more to 0.8 and collapsed restores it to 1.
        if (expanded) {
            collapseAll();

            scaleButton(moreButton, 1);

            expanded = false;
        } else {
            expandAll();

            scaleButton(moreButton, 0.8f);

            expanded = true;
        }
    }

    private void expandAll() {
        for (final ImageView menuButton : menuButtons) {
            if (menuButton != null) expandButton(menuButton);
        }
    }

    private void collapseAll() {
        for (final ImageView menuButton : menuButtons) {
            if (menuButton != null) collapseButton(menuButton);
        }
    }

    public void collapse() {
        // Does nothing when already collapsed.
        if (expanded) {
            toggle();
        }
    }

    /**
     * Animate view to desired position
     * @param view
     */
    private void expandButton(final View view) {
        // Scale is reset to 1 because collapsing shrank the button to 0.
        final ViewPropertyAnimator animator = scaleButton(view, 1);

        if (view == cutButton) {
          // Cut moves 50 dp left and 7 dp up, select-all 7 dp left and 50 dp up; at density 2 with
          // origin (500, 300), cut ends at (400, 286) and select-all at (486, 200).
          animator.x(this.originX - this.cutOffset).y(this.originY - this.selectAllOffset);
        } else if (view == selectAllButton) {
            animator.x(this.originX - this.selectAllOffset).y(this.originY - this.cutOffset);
        }
    }

    private ViewPropertyAnimator scaleButton(final View v, final float newSize) {
        return v.animate().scaleX(newSize).scaleY(newSize);
    }

    /**
     * Animate view to origin
     * @param view
     */
    private void collapseButton(final View view) {
        //animate view to the center of floating button
        view.animate().x(this.originX).y(this.originY).scaleX(0).scaleY(0);
    }

    /**
     * Enables or disables the cut button and updates its icon accordingly
     * @param enabled
     */
    public void setCutEnabled(final boolean enabled) {
        this.cutButton.setEnabled(enabled);
        // The icon follows isEnabled after the change, showing the active icon only when enabled.
        this.cutButton.setImageResource(
          this.cutButton.isEnabled() ?
            R.drawable.ic_fcc_cut_active_45dp :
            R.drawable.ic_fcc_cut_45dp
        );
    }

   private void sendCommand() {
        SoundFeedback.getInstance().performFeedback(-42, this);
    }

   private OnTouchListener getCutTouchListener() {
        return new OnTouchListener() {
           @Override
           public boolean onTouch(final View v, final MotionEvent event) {
                // Without a listener touches are consumed and do nothing.
                if (listener == null) return true;
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Press copies and release cuts; other actions such as move are
                            // consumed without effect.
                            sendCommand();
                            listener.copy();
                            break;
                        case MotionEvent.ACTION_UP:
                            listener.cut();
                            // Because the touch listener consumes the events, performClick is
                            // called explicitly so click handling and accessibility still see a
                            // click.
                            v.performClick();
                            // Only cut collapses the menu; select-all leaves it open.
                            collapse();
                            break;
                    }

                return true;
            }
        };
    }

   private OnTouchListener getSelectAllTouchListener() {
        return new OnTouchListener() {
           @Override
           public boolean onTouch(final View v, final MotionEvent event) {
                if (listener == null) {
                  return true;
                }

                switch (event.getAction()) {
                  case MotionEvent.ACTION_DOWN:
                    sendCommand();
                    // Press starts the select-all and release completes it through the listener.
                    listener.beginSelectAll();
                    break;
                  case MotionEvent.ACTION_UP:
                    listener.selectAll();
                    v.performClick();
                    break;
                }
                return true;
            }
        };
    }
}
