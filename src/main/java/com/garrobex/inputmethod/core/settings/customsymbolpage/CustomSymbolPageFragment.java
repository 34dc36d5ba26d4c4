/*
 * Lets the user rearrange the symbols on a mock symbol keyboard page and keeps the result in
 * shared preferences. The saved list is loaded, or a default page is used, and applyLayout paints
 * it onto the mock keys. Editing runs as a small state machine held in selectionState,
 * selectedSymbol and keyView. The user can click a key and then a symbol from the tabbed list,
 * click a symbol and then a key, click two keys to swap them, or drag a long-pressed symbol onto a
 * key. Each change goes through persistLayout, which reads all key texts back into symbols row by
 * row and saves them joined by a separator. Subclasses supply the layout, preference keys, default
 * arrays, the symbol count and, through isPkbLayout, which slot rules apply.
 */
package com.garrobex.inputmethod.core.settings.customsymbolpage;

import android.animation.AnimatorInflater;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.TypedValue;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garrobex.inputmethod.annotations.UsedForTelemetry;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.InputMethodUtils;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.inputmethod.keyboard.internal.KeyLabelResolver;
import com.garrobex.inputmethod.telemetry.KeyboardTelemetry;
import com.garrobex.inputmethod.tutorial.CustomSymbolsTutorial;
import com.garrobex.inputmethod.tutorial.TutorialManager;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

@UsedForTelemetry
abstract public class CustomSymbolPageFragment extends Fragment {
    private static final String logTag = "CustomSymbolPageFragment";

    /**
     * Menu item ids only need to be distinct; onOptionsItemSelected and updateMenuItems find items
     * by them.
     */
    private static final int OPTION_MENU_RESET_1 = 1;
    private static final int OPTION_MENU_RESET_2 = 11;
    private static final int OPTION_MENU_RESET_BLANK = 21;
    private static final int OPTION_MENU_DELETE_KEY = 31;
    private static final int OPTION_MENU_USE_EXISTING_LAYOUT = 41;
    private static final int OPTION_MENU_RESET_UMLAUT = 51;

    private Context context;
    private ViewPager viewPager;
    private SymbolPagerAdapter pageAdapter;
    /**
     * Current step of the selection state machine; the key, symbol-list, tab and drag listeners
     * all read and reset it.
     */
    private SelectionState selectionState;
    /**
     * Symbol picked from the list, kept until it is placed on a key or the pick is cleared; the
     * tab controller also reads it through createSelectionCallbacks.
     */
    private CharSequence selectedSymbol;
    /**
     * The mock key last clicked or dropped on; updateMenuItems, clearKey, swapKeys and
     * applySelectedSymbol act on it, so it has to be set before any of them runs.
     */
    private TextView keyView;
    /**
     * One entry per symbol slot, in the order applyLayout walks rows and keys; it may be a
     * fixed-size list from Arrays.asList, so entries are only changed with set, never added.
     */
    private List<String> symbols;
    private SharedPreferences preferences;
    private Menu optionsMenu;
    /**
     * Layout saved for the other variant, cached when the menu is built so the use-existing-layout
     * item can apply it.
     */
    private List<String> existingLayout;
    private TabLayout tabLayout;
    /**
     * Position of the tab in view, sent with every filter update.
     */
    private int selectedTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is picked until the user taps a key or a symbol; symbols stays empty until
        // onActivityCreated loads a layout.
        selectionState = SelectionState.STATE_NO_SELECTION;
        symbols = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(getLayoutId(), container, false);
        viewPager = (ViewPager) view.findViewById(R.id.symbol_list_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.symbol_list_tab_layout);
        final ImageView pageSwitchKeyView = (ImageView) view.findViewById(R.id.mock_keyboard_page_switch_key);
        final ImageView spaceKeyView = (ImageView) view.findViewById(R.id.mock_keyboard_space_key);
        // Key sizes are only known after the first layout pass, so the bullet bitmap and the space
        // margin are built then; the listener removes itself so later layout passes do not rebuild
        // them.
        view.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        if (null != spaceKeyView) {
                            applySpaceKeyMargin(spaceKeyView);
                        }
                        drawBulletIcon(pageSwitchKeyView);
                        view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        Activity activity = getActivity();
        context = activity;
        final ActionBar actionBar = activity.getActionBar();
        if (null != actionBar) {
            actionBar.setTitle(R.string.customize_symbol_page_title);
        }
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // A saved layout replaces the defaults; with nothing saved, page 1 of the defaults is
        // shown.
        List<String> currentLayout = loadLayout(getLayoutPrefKey(), preferences);
        if (currentLayout != null) {
            symbols = currentLayout;
        } else {
            symbols = Arrays.asList(getPageSymbols(1));
        }
        Boolean showOverlay = preferences.getBoolean("pref_overlay_shown", false);
        Boolean resetOverlay = SettingsManager.isOverlayForced(preferences);
        // The introductory overlay appears on the first visit, or whenever the settings force it
        // again.
        if (!showOverlay || resetOverlay) {
            showOverlay();
        }
        // Preview mode takes the list as it is, draws it and attaches the key listeners, without
        // saving anything.
        applyLayout(symbols, true);
        // The tab controller calls back through createSelectionCallbacks to read and consume the
        // picked symbol.
        SymbolTabsController symbolTabsController = new SymbolTabsController(preferences, getResources(), activity, createSelectionCallbacks());
        pageAdapter = new SymbolPagerAdapter(symbolTabsController, new ItemClickListener(),new ItemLongClickListener());
        viewPager.setAdapter(pageAdapter);
        setupTabs(symbolTabsController);
        InputMethodManager inputMethodManager =(InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // For a right-to-left subtype the mock delete key is mirrored.
        Boolean isArabicLanguage = InputMethodUtils.isRtlSubtype(inputMethodManager.getCurrentInputMethodSubtype());
        if (isArabicLanguage){
            View rootView = getView();
            if (null != rootView) {
                ImageView deleteKey = (ImageView) rootView.findViewById(R.id.delete_key_view);
                deleteKey.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            }
        }
        // The window pans rather than resizes when the soft keyboard appears.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    private List<String> buildBlankLayout() {
        // Every symbol slot gets the blank placeholder that clearKey also uses; e.g. with
        // isPkbLayout false and 26 slots, ',' and '.' follow for 28 entries, the size applyLayout
        // expects, while the pkb variant gets 27.
        List<String> layout = new ArrayList<> (getSymbolCount());
        for (int symbolIndex = 0; symbolIndex < getSymbolCount(); symbolIndex++) {
            layout.add("\0");
        }
        if (!isPkbLayout()) {
            // vkb layout include ',' and '.'
            layout.add(",");
            layout.add(".");
        }
        return layout;
    }

    private void showOverlay() {
        // The flag is written before the dialog shows, so the overlay is not repeated on later
        // visits unless it is forced.
        final SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("pref_overlay_shown", true).apply();
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setContentView(R.layout.customize_layout_for_symbols_overlay);
        Button close = (Button) dialog.findViewById(R.id.overlay_close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                dialog.dismiss();

            }
        });
        // The overlay animation starts only once the dialog is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialogInterface) {
                SymbolOverlayAnimator.showOverlay(dialog, getResources(), getActivity(), getView(),true);
            }
        });
        dialog.show();

    }

    /**
     * Performs tab initialization
     */
    private void setupTabs(SymbolTabsController symbolTabsController) {
        // Tabs are created from the pager adapter, then relabelled below with the controller's
        // category titles.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // Switching tabs drops a symbol picked by click and clears the list filter; a key
                // selection or a long-press state is kept.
                if (selectionState == SelectionState.STATE_SYMBOL_SELECTED) {
                    selectionState = SelectionState.STATE_NO_SELECTION;
                    notifySelection(null);
                }
                selectedTab = tab.getPosition();

            }
        });
        int count = tabLayout.getTabCount();
        for (int i = 0; i < count; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            int title = symbolTabsController.getCategoryTitleId(i);
            if (tab != null) {
                tab.setText(title);
            }
        }
        // Seeds selectedTab with the tab shown at setup, before any selection event arrives.
        selectedTab = tabLayout.getSelectedTabPosition();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
        menu.add(0, OPTION_MENU_RESET_1, 0, R.string.customized_symbols_page_reset_to_page_1).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, OPTION_MENU_RESET_2, 0, R.string.customized_symbols_page_reset_to_page_2).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        menu.add(0, OPTION_MENU_RESET_BLANK, 0, R.string.customized_symbols_page_reset_to_blank).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // The delete item starts hidden; updateMenuItems shows it only while a key is selected.
        menu.add(0, OPTION_MENU_DELETE_KEY, 0, R.string.delete_dict).setIcon(R.drawable.ic_delete_white_24dp).setVisible(false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        menu.add(0, OPTION_MENU_RESET_UMLAUT, 0, R.string.customized_symbols_page_reset_umlaut_layout).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
        // The use-existing-layout item is added only when the flag under getEnabledPrefKey is set
        // and a layout is stored under getOtherLayoutPrefKey.
        Boolean optionEnabled = preferences.getBoolean(getEnabledPrefKey(), false);
        if (optionEnabled) {
            List<String> previousLayout = loadLayout(getOtherLayoutPrefKey(), preferences);
            if (null != previousLayout) {
                menu.add(0, OPTION_MENU_USE_EXISTING_LAYOUT, 0, R.string.customized_symbol_page_use_existing_layout).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                existingLayout = previousLayout;
            }
        }
        // Kept so updateMenuItems can toggle items later, which needs this method to have run
        // first.
        optionsMenu = menu;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            // Each reset copies the chosen list into symbols, redraws the keys and saves.
            case OPTION_MENU_RESET_1:
                applyLayout(Arrays.asList(getPageSymbols(1)), false);
                return true;
            case OPTION_MENU_RESET_2:
                applyLayout(Arrays.asList(getPageSymbols(2)), false);
                return true;
            case OPTION_MENU_RESET_BLANK:
                applyLayout(buildBlankLayout(), false);
                return true;
            case OPTION_MENU_RESET_UMLAUT:
                applyLayout(Arrays.asList(getUmlautLayout()), false);
                return true;
            case OPTION_MENU_USE_EXISTING_LAYOUT:
                // With no cached layout, or no selected key for delete, the item falls through and
                // false is returned.
                if (null != existingLayout) {
                    applyLayout(existingLayout, false);
                    return true;
                }
                break;
            case OPTION_MENU_DELETE_KEY:
                if (null != keyView) {
                    clearKey();
                    return true;
                }
                break;
            default:
        }
        return false;
    }

    private SymbolTabsController.SymbolSelectionSource createSelectionCallbacks() {

        return new SymbolTabsController.SymbolSelectionSource() {

            @Override
            public boolean isSymbolSelected() {
                return selectionState == SelectionState.STATE_SYMBOL_SELECTED;
            }

            @Override
            public CharSequence getSelectedSymbol() {
                // Reading the symbol consumes it: the state goes back to no selection, so each
                // pick is handed out once.
                selectionState = SelectionState.STATE_NO_SELECTION;
                return selectedSymbol;
            }
        };
    }

    private void updateMenuItems(final boolean isKeySelected) {
        // A selected key that shows the blank placeholder leaves the menu as it is, so delete is
        // not offered for an empty key; otherwise the reset items and delete are shown as
        // opposites.
        if (keyView.getText().equals("\0") && isKeySelected) {
            // do nothing
        } else {
            optionsMenu.findItem(OPTION_MENU_RESET_1).setVisible(!isKeySelected);
            optionsMenu.findItem(OPTION_MENU_RESET_2).setVisible(!isKeySelected);
            optionsMenu.findItem(OPTION_MENU_RESET_UMLAUT).setVisible(!isKeySelected);
            // This item exists only when onCreateOptionsMenu added it.
            MenuItem existingItem = optionsMenu.findItem(OPTION_MENU_USE_EXISTING_LAYOUT);
            if (null != existingItem) {
                optionsMenu.findItem(OPTION_MENU_USE_EXISTING_LAYOUT).setVisible(!isKeySelected);
            }
            optionsMenu.findItem(OPTION_MENU_RESET_BLANK).setVisible(!isKeySelected);
            optionsMenu.findItem(OPTION_MENU_DELETE_KEY).setVisible(isKeySelected);
        }
    }

    private void applySelectedSymbol() {
        if (keyView.getText() != selectedSymbol) {
            // Writes the picked symbol onto the target key, ends the pick, hides delete, clears
            // the list filter and saves.
            keyView.setSelected(false);
            keyView.setText(selectedSymbol);
            // set selection state to no selection. Key and symbol have been updated
            selectionState = SelectionState.STATE_NO_SELECTION;
            updateMenuItems(false);
            notifySelection(null);
            persistLayout();
        }
    }

    private void clearKey() {
        keyView.setSelected(false);
        // The blank placeholder is the same one buildBlankLayout uses for empty slots.
        keyView.setText("\0");
        selectionState = SelectionState.STATE_NO_SELECTION;
        persistLayout();
        updateMenuItems(false);
    }

    private void swapKeys(TextView otherKey) {
        // Exchanges the texts of the selected key and another key; the caller has already removed
        // the first key's highlight.
        CharSequence temp = keyView.getText();
        keyView.setText(otherKey.getText());
        otherKey.setText(temp);
        selectionState = SelectionState.STATE_NO_SELECTION;
        persistLayout();
    }

    private void persistLayout() {
        // Symbols has to be refreshed from the screen first, or the save would write the list as
        // it was before the edit.
        readLayoutFromViews();
        saveLayout(symbols,getLayoutPrefKey(),preferences);
        // Any saved edit also marks the custom symbols tutorial as dismissed.
        TutorialManager tutorialManager = TutorialManager.getInstance();
        if (tutorialManager != null) {
            CustomSymbolsTutorial tutorial = tutorialManager.getCustomSymbolsTutorial(context);
            if (tutorial != null) {
                tutorial.markDismissed(context);
            }
        }
    }

    private void readLayoutFromViews() {
        View view = getView();
        if (null != view) {
            // Walks rows and keys in the same order as applyLayout, so each slot reads back into
            // the index it was drawn from; in read mode populateKey appends the key text to result
            // and reports whether the slot holds a symbol.
            LinearLayout richKeyboardLayout = (LinearLayout) view.findViewById(getSymbolsPageId());
            int rowCount = richKeyboardLayout.getChildCount();
            int rowIndex;
            int keyIndex;
            int symbolIndex = 0;
            StringBuilder result = new StringBuilder();
            for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                LinearLayout row = (LinearLayout) richKeyboardLayout.getChildAt(rowIndex);
                // for each key on the row
                int keyCount = row.getChildCount();
                for (keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                    if (isSymbolSlot(rowIndex, keyIndex)) {
                        TextView keyText = (TextView) row.getChildAt(keyIndex);
                        // The builder is shared across keys, so it is emptied for each one.
                        result.setLength(0);
                        if (populateKey(keyText, result, rowIndex, keyIndex, false, false)) {
                            // Only changed entries are written; set works on the fixed-size lists
                            // from Arrays.asList.
                            if (!symbols.get(symbolIndex).equals(result.toString())) {
                                symbols.set(symbolIndex, result.toString());
                            }
                            symbolIndex++;
                        }
                    }
                }
            }
        }
    }

    private void notifySelection(CharSequence selectedSymbol) {
        // A null symbol clears the filter on the current tab.
        pageAdapter.updateTabFilter(selectedSymbol, selectedTab);
    }

    private void applyLayout(List<String> layout, final Boolean preview) {
        // Preview replaces the list object itself; otherwise only the first getSymbolCount entries
        // are copied, so the two trailing entries stored when isPkbLayout is false keep their
        // values.
        if (preview) {
            symbols = layout;
        } else {
            for (int i = 0; i < getSymbolCount(); i++) {
                symbols.set(i, layout.get(i));
            }
        }
        int symbolCount = getSymbolCount();
        // With the subclass counts of 27 and 26, the expected size is 27 for the pkb variant and
        // 26 + 2 = 28 for the other.
        if (!isPkbLayout()) {
            // Symbols criteria for vkb layout is different than pkb
            symbolCount = getSymbolCount() + 2; //Additional ',' and  '.' keys of vkb
        }
        View view = getView();
        // A list of any other size, or a missing view, draws nothing and is only logged.
        if ((symbols.size() == symbolCount) && (view != null)) {
            LinearLayout richKeyboardLayout = (LinearLayout) view.findViewById(getSymbolsPageId());
            // for each row...
            int rowCount = richKeyboardLayout.getChildCount();
            int rowIndex;
            int keyIndex;
            int symbolIndex = 0;
            for (rowIndex = 0; rowIndex < rowCount; rowIndex++) {
                LinearLayout row = (LinearLayout) richKeyboardLayout.getChildAt(rowIndex);
                // for each key on the row
                int keyCount = row.getChildCount();
                for (keyIndex = 0; keyIndex < keyCount; keyIndex++) {
                    if (isSymbolSlot(rowIndex, keyIndex)) {
                        TextView keyText = (TextView) row.getChildAt(keyIndex);
                        StringBuilder result = new StringBuilder();
                        // Slots past the end of the list get a null builder.
                        if (symbolIndex < symbols.size()) {
                            result.append(symbols.get(symbolIndex));
                        } else {
                            result = null;
                        }
                        // symbolIndex advances only for slots that populateKey reports as holding
                        // a symbol, so skipped keys do not shift later symbols.
                        if (populateKey(keyText, result, rowIndex, keyIndex, true, preview)) {
                            symbolIndex++;
                        }
                    }
                }
            }
            // Only user resets are saved; the preview on start leaves stored preferences alone.
            if (!preview) {
                persistLayout();
            }
        } else {
            Log.e(logTag, "Could not create custom layout");
        }
    }

    /**
     * Determines if the (row, index) values are expected to contain a symbol.
     *
     * @param row   The row being checked
     * @param index the key within the row
     * @return true if the (row, index) values are expected to contain a symbol, otherwise false.
     */
    private boolean isSymbolSlot(int row, int index) {
        // Positions that never hold a symbol: for pkb, row 1 key 9 and row 2 keys 0 and 9;
        // otherwise row 2 keys 0 and 8; both skip row 3 keys 2 and 4. E.g. row 2 key 9 is false
        // for pkb but true for the other variant.
        boolean isPkb = isPkbLayout();
        switch (row) {
            case 1:
                if (isPkb) {
                    if (index == 9) {
                        return false;
                    }
                }
                break;
            case 2:
                if (isPkb) {
                    if (index == 0 || index == 9) {
                        return false;
                    }
                } else {
                    if (index == 0 || index == 8) {
                        return false;
                    }
                }
                break;
            case 3:
                if (index == 2 || index == 4) {
                    return false;
                }
                break;
            default:
        }
        return true;
    }

    private void drawBulletIcon(final ImageView pageSwitchKeyView) {
        // Draws three bullets stacked down the key into a bitmap of the key's size. Text size is a
        // third of the height times 1.3, and the height left after three bullet widths is split
        // into four equal gaps. E.g. a 90 px key gives size 39; with 12 px bullets each gap is
        // 13.5 and the baselines fall at 33, 58.5 and 84. createBitmap rejects a zero width or
        // height, hence the post-layout call.
        Bitmap bitmap = Bitmap.createBitmap(pageSwitchKeyView.getMeasuredWidth(), pageSwitchKeyView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        final float textSize =(pageSwitchKeyView.getHeight()/3.0f)*1.3f;
        paint.setTextSize(textSize);
        float bulletLength = paint.measureText("\u2022");//measure vertical bullets
        float gapSize = (pageSwitchKeyView.getHeight() - (3.0f * bulletLength))/4;
        for(int i=0; i<3; i++){
            // The first bullet takes the highlight colour, the other two the normal key text
            // colour.
            if(i==0){
                paint.setColor(ContextCompat.getColor(context, R.color.highlight_color_ics));
            } else {
                paint.setColor(ContextCompat.getColor(context, R.color.key_text_color_lxx_light));
            }
            canvas.drawText("\u2022", (pageSwitchKeyView.getWidth()/2.0f),(bulletLength*i)+((i+1)*gapSize)+(textSize/2.0f), paint);
        }
        pageSwitchKeyView.setImageBitmap(bitmap);
    }

    private void applySpaceKeyMargin(final ImageView spaceKeyView){
        // The margin is a fraction of the space key's own width, applied at both ends; e.g. 5% of
        // a 400 px key gives 20 px on each side.
        final int spaceMargin = (int)getResources().getFraction(R.fraction.config_mock_keyboard_space_key_margin, spaceKeyView.getWidth(), 1);
        // The new params fill the parent, replacing the key's previous size settings.
        LinearLayout.LayoutParams spaceLayout = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        spaceLayout.setMarginStart(spaceMargin);
        spaceLayout.setMarginEnd(spaceMargin);
        spaceKeyView.setLayoutParams(spaceLayout);
    }

    private boolean populateKey(final TextView keyText,
                                final StringBuilder result,
                                final int rowIndex,
                                final int keyIndex,
                                final boolean apply,
                                final boolean preview) {
        // Returns true when the slot takes a symbol index. In row 3, key 0 shows the getAlphaLabel
        // text during preview drawing and takes no index. Keys 1 and 3 are read, and styled in
        // preview, but bindKey gives them no click or drag listener. Other row 3 keys take no
        // index.
        if (rowIndex == 3) {
            if (keyIndex == 0 && apply && preview) {
                styleFunctionalKey(keyText, getAlphaLabel());
                return false;
            }
            // only keys 1 and 3 of the last row hold symbols, and a reset leaves them untouched
            if ((keyIndex != 1 && keyIndex != 3) || (!preview && apply)) {
                return false;
            }
            bindKey(keyText, result, apply, true, false);
            return true;
        }
        // In other rows, preview drawing styles each key and attaches listeners, while a reset
        // only changes the text.
        bindKey(keyText, result, apply, preview, true);
        return true;
    }

    private void styleFunctionalKey(final TextView keyText, final String alphaLabel) {
        keyText.setGravity(Gravity.CENTER);
        keyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.config_symbol_functional_key_text_size));
        keyText.setTextColor(ContextCompat.getColor(context, R.color.key_text_color_lxx_light));
        keyText.setTypeface(null, Typeface.BOLD);
        keyText.setText(alphaLabel);
    }

    private String getAlphaLabel() {
        // Labels are loaded for the current locale on each call, and the one stored under that
        // label key is returned.
        KeyLabelResolver labels = new KeyLabelResolver();
        labels.load(getResources().getConfiguration().locale, context);
        return labels.getLabel("keylabel_to_alpha");
    }

    private void bindKey(final TextView keyText,
                         final StringBuilder result,
                         final boolean apply,
                         final boolean preview,
                         final boolean animate) {
        // With apply set, result is written to the key, so result must not be null then; otherwise
        // the key text is appended to result for reading back.
        if (apply) {
            keyText.setText(result.toString());
            if (preview) {
                keyText.setGravity(Gravity.CENTER);
                keyText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.config_symbol_page_text_size));
                keyText.setTextColor(ContextCompat.getColor(context, R.color.key_text_color_lxx_light));
                if (animate) {
                    // The selection animation plus listeners make the key a click target and a
                    // drop target.
                    keyText.setStateListAnimator(AnimatorInflater.loadStateListAnimator(context, R.animator.customize_symbol_page_key_selected));
                    keyText.setOnClickListener(new KeyClickListener());
                    keyText.setOnDragListener(new DragListener());
                }
            }
        } else {
            result.append(keyText.getText().toString());
        }
    }

    public static List<String> loadLayout(final String prefsKey, SharedPreferences sharedPrefs) {
        // Returns null when prefs are null or nothing is stored, and callers then fall back to
        // defaults. split drops trailing empty strings, so the separator saveLayout writes after
        // the last entry adds no entry; e.g. "a", separator, "b", separator reads back as [a, b].
        // The result is a fixed-size list.
        List<String> layout = null;
        if (sharedPrefs != null) {
            String layoutString = sharedPrefs.getString(prefsKey, null);
            if (layoutString == null) {
                layout = null;
            } else {
                layout = Arrays.asList(layoutString.split("\u0378"));
            }
        }
        return layout;
    }

    public static void saveLayout(final List<String> layout, final String prefsKey, final SharedPreferences sharedPrefs) {
        // Each entry is followed by the separator that loadLayout splits on; after writing, the
        // keyboard host is notified that the layout changed.
        if (layout != null) {
            StringBuilder result = new StringBuilder();
            Iterator<String> i = layout.iterator();
            while (i.hasNext()) {
                result.append(i.next());
                result.append("\u0378");
            }
            String designedLayout = result.toString();
            sharedPrefs.edit().putString(prefsKey, designedLayout).apply();
            KeyboardBuilderHost.notifyLayoutChanged();
        } else {
            Log.e(logTag, "Custom layout could not be saved provided layout is null");
        }
    }


    /**
     * The inflated layout has to contain the pager, the tab layout, the mock keys and the symbols
     * page container looked up elsewhere here.
     */
    abstract int getLayoutId();

    /**
     * Default symbols for page 1 or 2, used on first load and by the reset items.
     */
    abstract String[] getPageSymbols(int pageIndex);

    /**
     * Preference key this fragment loads from and saves to.
     */
    abstract String getLayoutPrefKey();

    /**
     * Flag checked before the other variant's layout is offered.
     */
    abstract String getEnabledPrefKey();

    /**
     * Key of the other variant's saved layout, offered through the use-existing-layout item.
     */
    abstract String getOtherLayoutPrefKey();

    /**
     * Chooses the slot rules in isSymbolSlot and whether ',' and '.' are stored after
     * getSymbolCount entries.
     */
    abstract boolean isPkbLayout();

    abstract String[] getUmlautLayout();

    /**
     * Id of the container whose child rows hold the mock keys.
     */
    abstract int getSymbolsPageId();

    /**
     * Number of entries a reset copies; the stored list has two more when isPkbLayout is false.
     */
    abstract int getSymbolCount();

    @Override
    public void onPause() {
        super.onPause();
        // Pause and resume are reported to telemetry together with this fragment.
        KeyboardTelemetry.logFragmentPaused(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        KeyboardTelemetry.logFragmentResumed(this);
    }

    /**
     * Selection state for a key.
     */
    private enum SelectionState {
        /**
         * No pick is pending.
         */
        STATE_NO_SELECTION,
        /**
         * A mock key is highlighted and waits for a symbol or a second key.
         */
        STATE_KEY_SELECTED,
        /**
         * A symbol picked by click waits for a key.
         */
        STATE_SYMBOL_SELECTED,
        /**
         * A symbol is being dragged; key clicks are ignored until the drag ends.
         */
        STATE_SYMBOL_LONGPRESS
    }

    private final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            // The response depends on selectionState; in the long-press state, a tap on a
            // different symbol changes the pick but keeps that state.
            TextView selectedSymbolView = (TextView) view.findViewById(R.id.symbol_list_text_view);
            switch (selectionState) {
                // a key is selected, the clicked symbol is placed on it
                case STATE_KEY_SELECTED: {
                    selectedSymbol = selectedSymbolView.getText();
                    applySelectedSymbol();
                    break;
                }
                case STATE_SYMBOL_SELECTED:
                case STATE_SYMBOL_LONGPRESS: {
                    // clicking the selected symbol again clears the selection, another symbol replaces it
                    if (selectedSymbol.equals(selectedSymbolView.getText())) {
                        selectionState = SelectionState.STATE_NO_SELECTION;
                        notifySelection(null);
                    } else {
                        selectedSymbol = selectedSymbolView.getText();
                        notifySelection(selectedSymbol);
                    }
                    break;
                }
                //Initial state of selection state machine. Selection state will be set as symbol on click
                default: {
                    selectedSymbol = selectedSymbolView.getText();
                    selectionState = SelectionState.STATE_SYMBOL_SELECTED;
                    notifySelection(selectedSymbol);
                }
            }
        }
    }

    private final class ItemLongClickListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
            TextView selectedSymbolView = (TextView) view.findViewById(R.id.symbol_list_text_view);
            // A pending key selection is dropped: its highlight is removed and the state moves to
            // long-press.
            if (selectionState == SelectionState.STATE_KEY_SELECTED) {
                keyView.setSelected(false);
            }
            selectionState = SelectionState.STATE_SYMBOL_LONGPRESS;
            selectedSymbol = selectedSymbolView.getText();
            notifySelection(selectedSymbol);
            // The list item itself is the drag's local state and the clip data is empty, since
            // DragListener only uses selectedSymbol; returning true consumes the long press.
            view.startDrag(ClipData.newPlainText("", ""), new SymbolDragShadowBuilder(view, context), view, 0);
            return true;
        }
    }

    private final class KeyClickListener implements View.OnClickListener {
        @Override
        public void onClick(final View view) {
            // the behaviour depends on the state of the selection
            switch (selectionState) {
                // there was already a key selected, this needs to be de-selected. If the 2 keys
                // are different, they will be switched. From the user's point of view,
                // 1st click selects, 2nd click (on the same key), deselects it.
                case STATE_KEY_SELECTED: {
                    keyView.setSelected(false);
                    if (keyView.equals(view)) {
                        selectionState = SelectionState.STATE_NO_SELECTION;
                    } else {
                        swapKeys((TextView) view);
                    }
                    break;
                }
                // a symbol was selected, this needs to be swapped with the current symbol
                case STATE_SYMBOL_SELECTED: {
                    keyView = (TextView) view;
                    applySelectedSymbol();
                    break;
                }
                // nothing to do as swap takes place on drop
                case STATE_SYMBOL_LONGPRESS:
                    break;
                //Initial state of selection state machine.Selection state will be set as key on click
                default: {
                    keyView = (TextView) view;
                    selectionState = SelectionState.STATE_KEY_SELECTED;
                    keyView.setSelected(true);
                    break;
                }
            }
            // Delete is offered only while a key stays selected.
            updateMenuItems(selectionState == SelectionState.STATE_KEY_SELECTED ? true : false);
        }
    }

    private final class DragListener implements View.OnDragListener {
        @Override
        public boolean onDrag(final View v, final DragEvent event) {
            // Returning true for every event, including DRAG_STARTED, keeps each key receiving the
            // rest of the drag.
            switch (event.getAction()) {
                case DragEvent.ACTION_DRAG_STARTED:
                    //no-op if the drag starts on the symbol tab view. Key will be the recipient later
                    break;
                case DragEvent.ACTION_DRAG_ENTERED:
                    // Highlights the key under the drag.
                    v.setSelected(true);
                    break;
                case DragEvent.ACTION_DRAG_EXITED:
                    v.setSelected(false);
                    break;
                case DragEvent.ACTION_DROP:
                    // The drop target becomes the key that takes the dragged symbol.
                    keyView = (TextView) v;
                    applySelectedSymbol();
                    break;
                case DragEvent.ACTION_DRAG_ENDED:
                    // DRAG_ENDED reaches every key listener whether or not a drop happened, so the
                    // filter and state are reset even after a drop outside the keys.
                    notifySelection(null);
                    selectionState = SelectionState.STATE_NO_SELECTION;
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
