package com.garrobex.inputmethod.core.settings.customsymbolpage;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Animates the symbol overlay controls for displaying interactive tutorial
 * overlay.
 */
public final class SymbolOverlayAnimator {

    /**
     * Shows the overlay text and control indicators for the instructional
     * overlay.
     * 
     * @param dialog
     *            the overlay dialog
     * @param resources
     *            the application resources
     * @param activity
     *            the activity containing the dialog
     * @param keyboardView
     *            the view containing the keyboard below the overlay
     * @param isLeft
     *            <code>true</code> if the key indicator is placed from the start edge
     */
    public static void showOverlay(final Dialog dialog, final Resources resources, final Activity activity,
            final View keyboardView, final boolean isLeft) {
        // The title bar is sized first and independently of the indicators. If the theme defines
        // no action bar size, it keeps its layout height.
        setTitleBarHeight(activity, resources, dialog);

        // The three lists below are matched by index, so string i, container i and layout params i
        // describe the same indicator. The order is tab, symbol, key, option menu. Adding an
        // indicator means extending all three, the loop bound and the count passed to
        // fadeInCloseButton.
        final List<String> textStrings = new ArrayList<String>(4);
        textStrings.add(resources.getString(R.string.customize_symbol_layout_overlay_select_tab));
        textStrings.add(resources.getString(R.string.customize_symbol_layout_overlay_select_symbol));
        textStrings.add(resources.getString(R.string.customize_symbol_layout_overlay_select_key));
        textStrings.add(resources.getString(R.string.customize_symbol_overlay_option_menu_hint));

        final List<RelativeLayout> pointContainers = new ArrayList<RelativeLayout>(4);
        pointContainers.add((RelativeLayout) dialog.findViewById(R.id.custom_symbol_overlay_point_1));
        pointContainers.add((RelativeLayout) dialog.findViewById(R.id.custom_symbol_overlay_point_2));
        pointContainers.add((RelativeLayout) dialog.findViewById(R.id.custom_symbol_overlay_point_3));
        pointContainers.add((RelativeLayout) dialog.findViewById(R.id.custom_symbol_overlay_point_4));
        final List<LayoutParams> pointLayoutParams = createPointLayoutParams(resources, keyboardView, isLeft);
        final List<Animator> pointAnimators = new ArrayList<Animator>(4);
        // The bound of 4 must not exceed the size of any of the lists, or get(i) throws
        // IndexOutOfBoundsException.
        for (int i = 0; i < 4; ++i) {
            final RelativeLayout pointContainer = pointContainers.get(i);
            pointContainer.setLayoutParams(pointLayoutParams.get(i));
            final TextView messageTextView = (TextView) pointContainer.findViewById(R.id.overlay_point_text);
            messageTextView.setText(textStrings.get(i));
            pointAnimators.add(createPointAnimator(pointContainer));
        }

        // The indicators play one after another. Each runs its whole fade, grow, ripple and shrink
        // before the next one starts.
        final AnimatorSet successfulPinsMessageEntryAnimators = new AnimatorSet();
        successfulPinsMessageEntryAnimators.playSequentially(pointAnimators);
        successfulPinsMessageEntryAnimators.start();

        // The count must equal the number of indicators, or the close button appears before or
        // well after the last one finishes.
        fadeInCloseButton(dialog, 4);
    }

    /**
     * Sets the title bar on the overlay to the height of the action bar.
     * 
     * @param activity
     *            an {@link Activity}
     * @param resources
     *            the application resources
     * @param dialog
     *            the overlay {@link Dialog}
     */
    private static void setTitleBarHeight(final Activity activity, final Resources resources, final Dialog dialog) {
        final TypedValue tv = new TypedValue();
        // resolveAttribute returns false when the theme has no actionBarSize. In that case the
        // title bar is left untouched.
        if (activity.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            // This converts the complex dimension to whole pixels for the current density. For
            // example, 56dp at density 2.0 gives 112 px.
            final int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, resources.getDisplayMetrics());
            final LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                    actionBarHeight);
            final View titleBar = dialog.findViewById(R.id.overlay_title);
            titleBar.setLayoutParams(titleLayout);
        }
    }

    /**
     * Fades in the close button once all indicators are fully shown
     * 
     * @param dialog
     *            the overlay dialog
     * @param numPoints
     *            the number of indicators displayed being displayed
     */
    private static void fadeInCloseButton(final Dialog dialog, final int numPoints) {
        final View overlayCloseButton = dialog.findViewById(R.id.overlay_close_button);
        // The start offset is numPoints * 2000 + 500. With 4 indicators the button starts at 8500
        // ms and is opaque at 9000 ms. The 2000 is the sum 200 + 700 + 1000 + 100 of the indicator
        // stages, so changing any stage duration needs this updated.
        final AlphaAnimation closeButtonAnimation = new AlphaAnimation(0, 1);
        closeButtonAnimation.setDuration(500L);
        // each indicator animation takes 2000 ms in total
        closeButtonAnimation
                .setStartOffset(numPoints * 2000 + 500);
        overlayCloseButton.startAnimation(closeButtonAnimation);
    }

    /**
     * Creates an animator for an indicator view
     * 
     * @param pointContainer
     *            the view displaying the indicator
     * 
     * @return an animator used to animate the indicator
     */
    private static Animator createPointAnimator(final View pointContainer) {
        // Every container must hold these child ids. A missing circle, ripple, background or text
        // view fails with NullPointerException in the builders below. Only the leader is checked
        // for null.
        final View circleView = pointContainer.findViewById(R.id.empty_space_circle);
        final View rippleView = pointContainer.findViewById(R.id.empty_space_ripple);
        final View circleBackgroundView = pointContainer.findViewById(R.id.empty_space_under_circle);
        final View text = pointContainer.findViewById(R.id.overlay_point_text);
        final View leader = pointContainer.findViewById(R.id.overlay_point_leader);
        final Animator pointFadeIn = createPointFadeIn(circleView, text, leader);
        final Animator circleGrow = createCircleGrowAnimator(circleBackgroundView);
        final Animator rippleAnimator = createRippleAnimator(rippleView);
        final Animator circleShrink = createCircleShrinkAnimator(circleBackgroundView);

        final AnimatorSet pointAnimators = new AnimatorSet();
        // Shrink must follow grow because it animates from the 1.7 scale and 0.2 alpha that grow
        // ends on.
        pointAnimators.playSequentially(pointFadeIn, circleGrow, rippleAnimator, circleShrink);
        return pointAnimators;
    }

    /**
     * Fades in the target indicator
     * 
     * @param circleView
     *            the circle representing the area to demonstrate
     * @param text
     *            the indicator text
     * @param leader
     *            the leader line to the text, may be <code>null</code>
     * @return the animator for fading the target indicator in
     */
    private static Animator createPointFadeIn(final View circleView, final View text, final View leader) {
        // Alpha is zeroed before the views become visible, so they don't show at full opacity
        // before their turn. This runs when the animator is built, for all four indicators up
        // front.
        text.setAlpha(0);
        circleView.setAlpha(0);

        text.setVisibility(View.VISIBLE);
        circleView.setVisibility(View.VISIBLE);

        final Animator textAlpha = ObjectAnimator.ofFloat(text, "alpha", 0, 1);
        final Animator circleAlpha = ObjectAnimator.ofFloat(circleView, "alpha", 0, 1);

        final AnimatorSet animatorSet = new AnimatorSet();
        if (leader != null) {
            leader.setAlpha(0);
            leader.setVisibility(View.VISIBLE);
            final Animator leaderAlpha = ObjectAnimator.ofFloat(leader, "alpha", 0, 1);
            animatorSet.playTogether(textAlpha, circleAlpha, leaderAlpha);
        } else {
            animatorSet.playTogether(textAlpha, circleAlpha);
        }
        // The set's duration overrides each child's, so all fades run for 200 ms together.
        animatorSet.setDuration(200L);

        return animatorSet;
    }

    /**
     * Grow the circle background to full size and fade in
     * 
     * @param circleBackgroundView
     *            the circle which grows to fill the keyboard space
     * @return the animator for growing the circle background
     */
    private static Animator createCircleGrowAnimator(final View circleBackgroundView) {
        // This is zeroed at build time, so the background stays hidden until its stage plays.
        circleBackgroundView.setAlpha(0);
        circleBackgroundView.setScaleX(0);
        circleBackgroundView.setScaleY(0);

        circleBackgroundView.setVisibility(View.VISIBLE);

        final Animator alpha = ObjectAnimator.ofFloat(circleBackgroundView, "alpha", 0, 0.2F);

        // The scale starts at 1 rather than the 0 set above, so when this stage begins the view
        // appears at natural size and grows to 1.7 times.
        final Animator scaleX = ObjectAnimator.ofFloat(circleBackgroundView, "scaleX", 1, 1.7F);
        final Animator scaleY = ObjectAnimator.ofFloat(circleBackgroundView, "scaleY", 1, 1.7F);
        final AnimatorSet scaleAnimators = new AnimatorSet();
        scaleAnimators.playTogether(scaleX, scaleY);

        final AnimatorSet growAnimators = new AnimatorSet();
        growAnimators.playTogether(alpha, scaleAnimators);
        // This sets 700 ms for both the alpha and the scale. The background ends at 0.2 alpha and
        // 1.7 scale.
        growAnimators.setDuration(700L);

        return growAnimators;
    }

    /**
     * Creates an animator for the ripple effect
     * 
     * @param circleRippleView
     *            the view for the ripple effect
     * 
     * @return the animator for the ripple effect
     */
    private static Animator createRippleAnimator(final View circleRippleView) {
        circleRippleView.setAlpha(0);
        circleRippleView.setScaleX(0);
        circleRippleView.setScaleY(0);

        circleRippleView.setVisibility(View.VISIBLE);

        // The ripple fades to 0.4 while growing, then fades out. That totals 700 + 300 = 1000 ms.
        final Animator alphaIn = ObjectAnimator.ofFloat(circleRippleView, "alpha", 0, 0.4F);
        final Animator alphaOut = ObjectAnimator.ofFloat(circleRippleView, "alpha", 0.4F, 0);
        // This 300 ms stays in effect because alphaOut is not a child of rippleAnimator, whose 700
        // ms applies only to its own children.
        alphaOut.setDuration(300L);

        final Animator scaleX = ObjectAnimator.ofFloat(circleRippleView, "scaleX", 1, 1.7F);
        final Animator scaleY = ObjectAnimator.ofFloat(circleRippleView, "scaleY", 1, 1.7F);
        final AnimatorSet scaleAnimator = new AnimatorSet();
        scaleAnimator.playTogether(scaleX, scaleY);

        final AnimatorSet rippleAnimator = new AnimatorSet();
        rippleAnimator.playTogether(alphaIn, scaleAnimator);
        rippleAnimator.setDuration(700L);

        final AnimatorSet rippleFadeOut = new AnimatorSet();
        rippleFadeOut.playSequentially(rippleAnimator, alphaOut);
        return rippleFadeOut;
    }

    /**
     * Shrink the circle background to minimal size
     * 
     * @param circleBackgroundView
     *            the circle which shrinks to hide the keyboard space
     * @return the animator for shrinking the circle background
     */
    private static Animator createCircleShrinkAnimator(final View circleBackgroundView) {
        // This reverses the grow stage in 100 ms, back to scale 1 and alpha 0.
        final Animator alpha = ObjectAnimator.ofFloat(circleBackgroundView, "alpha", 0.2F, 0);

        final Animator scaleX = ObjectAnimator.ofFloat(circleBackgroundView, "scaleX", 1.7F, 1);
        final Animator scaleY = ObjectAnimator.ofFloat(circleBackgroundView, "scaleY", 1.7F, 1);
        final AnimatorSet scaleAnimators = new AnimatorSet();
        scaleAnimators.playTogether(scaleX, scaleY);

        final AnimatorSet shrinkAnimators = new AnimatorSet();
        shrinkAnimators.playTogether(alpha, scaleAnimators);
        shrinkAnimators.setDuration(100L);

        return shrinkAnimators;
    }

    /**
     * Creates the layout for the indicators
     * 
     * @param resources
     *            the application resources
     * @param keyboardView
     *            the view containing the keyboard
     * @param isLeft
     *            <code>true</code> if the key indicator is placed from the start edge
     * 
     * @return the layout parameters for the indicators
     */
    private static List<LayoutParams> createPointLayoutParams(final Resources resources, final View keyboardView,
            final boolean isLeft) {
        // Half the diameter is the bullet radius. It is subtracted from the margins below so the
        // bullet's center, not its edge, lands on the target. For example, a 24 px diameter gives
        // 12.
        final int bulletWidth = (int) (resources.getDimension(R.dimen.config_symbol_overlay_bullet_diameter) / 2.0F);
        final List<RelativeLayout.LayoutParams> pointLayoutParamsList = new ArrayList<RelativeLayout.LayoutParams>(
                4);
        // The list order must match the strings and containers in showOverlay: tab, row, key,
        // close button.
        final LayoutParams nextTabsLayoutParams = createTabLayoutParams(resources);
        pointLayoutParamsList.add(nextTabsLayoutParams);

        final LayoutParams symbolPageRowLayoutParams = createRowLayoutParams(resources, bulletWidth);
        pointLayoutParamsList.add(symbolPageRowLayoutParams);

        final LayoutParams shiftLayoutParams = createKeyLayoutParams(keyboardView, bulletWidth, isLeft);
        pointLayoutParamsList.add(shiftLayoutParams);

        final LayoutParams menuLayoutParams = createCloseButtonLayoutParams();
        pointLayoutParamsList.add(menuLayoutParams);
        return pointLayoutParamsList;
    }

    /**
     * Creates the layout for the tab indicator
     * 
     * @param resources
     *            the application resources
     * 
     * @return the layout parameters for the tab indicator
     */
    private static LayoutParams createTabLayoutParams(final Resources resources) {
        final LayoutParams nextTabsLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        nextTabsLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        nextTabsLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        nextTabsLayoutParams
                .setMarginStart((int) resources.getDimension(R.dimen.config_symbol_list_tab_start_margin));
        return nextTabsLayoutParams;
    }

    /**
     * Creates the layout for the Symbol Page row indicator
     * 
     * @param resources
     *            the application resources
     * @param bulletWidth
     *            the width of the indicator bullet
     * 
     * @return the layout parameters for the Row indicator
     */
    private static LayoutParams createRowLayoutParams(final Resources resources, final int bulletWidth) {

        final LayoutParams symbolPageRowLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        symbolPageRowLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        final float rowOffset;
        // This reads the resource configuration, not the side flag given to showOverlay.
        if (resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            rowOffset = 2.5F;
        } else {
            rowOffset = 1.5F;
        }
        // The top margin is row height times the offset, plus the list margin, minus the radius.
        // For example, with a 40 px row, 8 px margin and 12 px radius, portrait gives 100 + 8 - 12
        // = 96 and landscape gives 60 + 8 - 12 = 56.
        symbolPageRowLayoutParams.setMargins(0, (int) (resources.getDimension(R.dimen.config_symbol_list_row_height)
                * rowOffset + resources.getDimension(R.dimen.config_symbol_list_margin)
                - bulletWidth), 0, 0);
        // This centers the bullet on the first column. For example, a 60 px column and 12 px
        // radius give 30 - 12 = 18.
        symbolPageRowLayoutParams.setMarginStart(
                (int) (resources.getDimension(R.dimen.config_symbol_list_column_width) * 0.5) - bulletWidth);
        return symbolPageRowLayoutParams;
    }

    /**
     * Creates the layout for the key indicator
     * 
     * @param keyboardView
     *            the view containing the tutorial key
     * @param bulletWidth
     *            the width of the indicator bullet
     * @param isLeft
     *            <code>true</code> if the key indicator is placed from the start edge
     * 
     * @return the layout parameters for the key indicator
     */
    private static LayoutParams createKeyLayoutParams(final View keyboardView, final int bulletWidth,
            final boolean isLeft) {
        final LayoutParams shiftLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        shiftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        shiftLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        final int shiftIndicatorMargin;
        // For example, an 80 px key and 12 px radius give 120 - 12 = 108. With no keyboard view or
        // no tutorial key, the margin is 0 and the bullet sits at the edge.
        if (keyboardView != null
                && keyboardView.findViewById(R.id.tutorial_key) != null) {
            shiftIndicatorMargin = (int) (keyboardView.findViewById(R.id.tutorial_key).getWidth()
                    * 1.5) - bulletWidth;
        } else {
            shiftIndicatorMargin = 0;
        }
        // On the left the offset is measured from the start edge, otherwise from the end edge.
        if (isLeft) {
            shiftLayoutParams.setMarginStart(shiftIndicatorMargin);
        } else {
            shiftLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_START);
            shiftLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
            shiftLayoutParams.setMarginEnd(shiftIndicatorMargin);
        }
        return shiftLayoutParams;
    }

    /**
     * Creates the layout for the menu indicator
     * 
     * @return the layout parameters for the Menu indicator
     */
    private static LayoutParams createCloseButtonLayoutParams() {
        final LayoutParams menuLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // This pins the bullet to the top-end corner with no margin.
        menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        menuLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE);
        return menuLayoutParams;
    }
}
