/*
 * Lets the user rearrange the symbols on a mock numpad for the slide board, by tapping keys and
 * symbols or by dragging from a tabbed symbol list, and keeps the result in shared preferences.
 * onActivityCreated loads the saved list, falling back to defaults unless it has exactly 20
 * entries, and writes it onto the numpad keys in row order; each edit reads the keys back into the
 * list and saves it. One selectionState field, together with selectedKey and selectedSymbol, is
 * shared by the key, list, long-press and drag listeners and by the callbacks given to
 * SymbolTabsController, so each handler acts on whatever the previous one left. The numpad goes in
 * the left or right container by handedness, and an overlay dialog is shown on the first visit or
 * when the setting forces it.
 */
package com.garrobex.inputmethod.core.settings.customsymbolpage;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garrobex.inputmethod.core.settings.KeyboardSettings;
import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.tutorial.CustomSymbolsTutorial;
import com.garrobex.inputmethod.tutorial.TutorialManager;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomizeSlideBoardFragment extends Fragment {

    private static final String TAG = CustomizeSlideBoardFragment.class.getSimpleName();

    private Context context;

    private SharedPreferences prefs;

    private Menu menu;

    /**
     * Selection steps. A key tap or a symbol tap starts a selection, and a second tap on the other
     * kind finishes it. A long press starts a drag that ends in a drop.
     */
    private enum SelectionState {
        STATE_NO_SELECTION,
        STATE_KEY_SELECTED,
        STATE_SYMBOL_SELECTED,
        STATE_SYMBOL_LONGPRESS
    }

    private FrameLayout leftContainer;
    private FrameLayout rightContainer;

    private LinearLayout numpad;

    /**
     * Read and changed by every listener and by createSymbolCallbacks, so changing a transition in
     * one place changes what the others see next.
     */
    private SelectionState selectionState;

    private TextView selectedKey;
    /**
     * The symbol picked by tap or long press. It stays set after the state goes back to no
     * selection, so read it only in a state that has just set it.
     */
    private CharSequence selectedSymbol;

    /**
     * Symbol for each numpad key, in the same row-by-row order forEachNumpadKey uses. It is
     * expected to hold exactly 20 entries.
     */
    private List<String> symbols;

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SymbolPagerAdapter adapter;

    /**
     * Tab index that setSymbolHighlight passes to the adapter, so highlights apply only to the
     * visible tab.
     */
    private int selectedTab;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The empty list only lasts until onActivityCreated loads the saved symbols.
        selectionState = SelectionState.STATE_NO_SELECTION;
        symbols = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Inflate this view and store the relevant containers for later
        View view = inflater.inflate(R.layout.customize_slideboard_page, container, false);
        viewPager = (ViewPager) view.findViewById(R.id.symbol_list_viewpager);
        tabLayout = (TabLayout) view.findViewById(R.id.symbol_list_tab_layout);
        leftContainer = (FrameLayout) view.findViewById(R.id.customize_slideboard_container_left);
        rightContainer = (FrameLayout) view.findViewById(R.id.customize_slideboard_container_right);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        //Inform the system that our onCreateOptionsMenu will create custom items
        setHasOptionsMenu(true);

        //Configure the action bar, load our cached symbols and update the number pad view(s)
        Activity activity = getActivity();
        // Kept for the preferences, the overlay dialog, tutorial lookup and the drag shadow.
        context = activity;
        ActionBar actionBar = activity.getActionBar();
        if ( null != actionBar ) {
            actionBar.setTitle(R.string.customize_slideboard_enable);
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Must run before refreshNumpad, because inflateNumpad writes this list onto the keys.
        symbols = loadSymbols();

        refreshNumpad();

        // The callbacks let the controller check for a tapped symbol and take it, which also
        // clears the selection.
        SymbolTabsController tabsController = new SymbolTabsController(prefs,
                getResources(),
                activity,
                createSymbolCallbacks());

        adapter = new SymbolPagerAdapter(
                tabsController,
                new ItemClickListener(),
                new LongPressListener());
        viewPager.setAdapter(adapter);
        // Runs after setAdapter because setupWithViewPager builds its tabs from the adapter's
        // pages.
        setupTabs(tabsController);

        //Pan the window instead of resizing it when the keyboard shows
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        boolean overlayWasShown = prefs.getBoolean("pref_overlay_shown", false);
        boolean alwaysShowOverlay = SettingsManager.isOverlayForced(prefs);
        // The flag starts false, so the first visit shows the overlay. Later visits show it only
        // while the forced setting is on.
        if ( !overlayWasShown || alwaysShowOverlay ) {
            showOverlay();
        }
    }

    /**
     * The shown flag is saved before the dialog opens, so it counts as seen even if the user
     * leaves at once.
     */
    private void showOverlay() {
        //Save a record of the fact we showed the overlay
        prefs.edit().putBoolean("pref_overlay_shown", true).apply();

        //Build a dialog that will appear full-screen with the overlay content
        final Dialog overlayDialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        overlayDialog.setContentView(R.layout.customize_layout_for_symbols_overlay);

        //Store left or right handed
        KeyboardSettings keyboardSettings = SettingsManager.getInstance().getSettings();
        // Handedness 0 means left. Missing settings count as right-handed, the same default
        // refreshNumpad uses, so the overlay matches the numpad side.
        final boolean isLeft = keyboardSettings != null && keyboardSettings.handedness == 0;

        //If needed, adjust the overlay to be mirrored for right-handed users
        if ( !isLeft ) {
            mirrorOverlayPoint(overlayDialog);
        }

        //Wire up the close button to close the dialog
        Button closeButton = (Button) overlayDialog.findViewById(R.id.overlay_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                overlayDialog.dismiss();
            }
        });

        //Launch the overlay sequence
        overlayDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The animation starts only once the dialog is showing, and it gets the page view
                // so it can point at the real layout.
                SymbolOverlayAnimator.showOverlay(overlayDialog, getResources(), getActivity(), getView(), isLeft);
            }
        });

        //Finally, show the overlay
        overlayDialog.show();
    }

    /**
     * Moves the third overlay point to the other side: its text goes to the left of the marker and
     * the marker aligns to the parent's right edge. Each right margin becomes the left margin, so
     * a right margin of 16 with a left of 0 becomes left 16 and right 0. The spacing stays the
     * same, mirrored.
     */
    private void mirrorOverlayPoint(Dialog dialog) {
        //Mirror the third overlay point
        RelativeLayout pointRoot = (RelativeLayout) dialog.findViewById(R.id.custom_symbol_overlay_point_3);
        TextView text = (TextView) pointRoot.findViewById(R.id.overlay_point_text);
        FrameLayout stepPoint = (FrameLayout) pointRoot.findViewById(R.id.overlay_step_point);

        //For the text box, place it left of the point instead of after it, and borrow the right margin size
        RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) text.getLayoutParams();
        // END_OF is removed first so it cannot conflict with the LEFT_OF rule that replaces it.
        textParams.removeRule(RelativeLayout.END_OF);
        textParams.addRule(RelativeLayout.LEFT_OF, R.id.overlay_step_point);
        textParams.leftMargin = textParams.rightMargin;
        textParams.rightMargin = 0;

        //For the point image, align it to the right of parent, borrow right margin size
        RelativeLayout.LayoutParams pointParams = (RelativeLayout.LayoutParams) stepPoint.getLayoutParams();
        pointParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        pointParams.leftMargin = pointParams.rightMargin;
        pointParams.rightMargin = 0;
    }

    /**
     * Reads the current key texts into symbols before persisting, so the saved list always mirrors
     * the screen. Any saved edit also marks the custom symbols tutorial as dismissed.
     */
    private void saveSymbols() {
        saveNumpadSymbols(numpad);
        SettingsManager.saveList(prefs, "custom_slideboard_symbols", symbols);

        TutorialManager tutorialManager = TutorialManager.getInstance();
        if (tutorialManager != null) {
            CustomSymbolsTutorial tutorial = tutorialManager.getCustomSymbolsTutorial(context);
            if (tutorial != null) {
                tutorial.markDismissed(context);
            }
        }
    }

    private LinearLayout inflateNumpad(FrameLayout container) {
        LinearLayout numpadLayout = (LinearLayout) LayoutInflater.from(getActivity())
                .inflate(R.layout.customize_slideboard_mock_numpad, container, false);

        //If our symbols list isn't the right size someone has messed with the persisted settings. Restore defaults.
        final List<String> keys = (symbols.size() == 20) ? symbols : defaultSymbols();

        // Each key gets the click and drop handlers plus the symbol at its row-order index. The
        // chosen list must have an entry for every key in the layout.
        forEachNumpadKey(numpadLayout, new KeyVisitor() {
            public void bindKey(int index, TextView key) {
                key.setOnClickListener(new KeyClickListener());
                key.setOnDragListener(new DragListener());
                key.setText(keys.get(index));
            }
        });

        return numpadLayout;
    }


    /**
     * Expects each child of the numpad to be a row LinearLayout whose children are all TextViews.
     * The index keeps counting across rows, so with rows of four keys the first key of the second
     * row gets index 4.
     */
    private void forEachNumpadKey(LinearLayout numpad, KeyVisitor visitor) {
        int count = 0;
        int rows = numpad.getChildCount();
        for (int i = 0; i < rows; ++i) {
            LinearLayout row = (LinearLayout) numpad.getChildAt(i);
            int columns = row.getChildCount();
            for (int j = 0; j < columns; ++j) {
                TextView key = (TextView) row.getChildAt(j);
                visitor.bindKey(count++, key);
            }
        }
    }

    private void refreshNumpad() {
        int layout;

        KeyboardSettings keyboardSettings = SettingsManager.getInstance().getSettings();
        if (null != keyboardSettings) {
            layout = keyboardSettings.handedness;
        } else {
            layout = 1;//Default to right-handed in any error-case
        }

        // A reset or clear builds a new numpad: the old one goes, so they do not stack up.
        leftContainer.removeAllViews();
        rightContainer.removeAllViews();
        // Only handedness 0 uses the left container. Any other value, including the default 1,
        // uses the right one.
        if (layout == 0) {
            numpad = inflateNumpad(leftContainer);
            leftContainer.addView(numpad);
        } else {
            numpad = inflateNumpad(rightContainer);
            rightContainer.addView(numpad);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu optionsMenu, MenuInflater inflater) {

        // These three ids are matched again in onOptionsItemSelected and updateMenuItems.
        optionsMenu.add(0, Menu.FIRST, 0, R.string.customize_slideboard_reset_to_default).setShowAsAction
                (MenuItem.SHOW_AS_ACTION_NEVER);

        optionsMenu.add(0, Menu.FIRST + 10, 0, R.string.customize_slideboard_clear_keypad).setShowAsAction
                (MenuItem.SHOW_AS_ACTION_NEVER);

        // The delete action starts hidden and shows only while a key is selected.
        optionsMenu.add(0, Menu.FIRST + 20, 0, R.string.delete_dict).setIcon(R.drawable.ic_delete_white_24dp).setVisible
                (false).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        // Stored for updateMenuItems, which therefore needs this callback to have run before any
        // key is tapped.
        menu = optionsMenu;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case Menu.FIRST:
                //Restore default symbols to the key pad and update the display
                symbols = defaultSymbols();
                refreshNumpad();
                saveSymbols();
                return true;
            case Menu.FIRST + 10:
                //Clear out all the symbols
                symbols = blankSymbols();
                refreshNumpad();
                saveSymbols();
                return true;
            // With no key selected this case falls through to default and reports the item as
            // unhandled.
            case Menu.FIRST + 20:
                //Delete whatever key is currently selected
                if (null != selectedKey) {
                    clearKey();
                    return true;
                }
            default:
                return false;
        }
    }

    /**
     * true shows only delete and false shows only reset and clear. When a blank key is selected
     * the menu is left unchanged, so no delete is offered for a key that has nothing on it.
     * selectedKey must be non-null.
     */
    private void updateMenuItems(boolean selected) {
        //Modifies menu item visibility based on if keys are selected
        if (selectedKey.getText().equals("\0") && selected) {
            return;
        }
        menu.findItem(Menu.FIRST).setVisible(!selected);
        menu.findItem(Menu.FIRST + 10).setVisible(!selected);
        menu.findItem(Menu.FIRST + 20).setVisible(selected);
    }

    /**
     * Shared end step for tapping a symbol then a key, a key then a symbol, or dropping a symbol.
     * The caller must set selectedKey and selectedSymbol first.
     */
    private void revertKeyText() {
        //Put the selected symbol on the selected key if it differs, then clear the selection and save
        if (selectedKey.getText() != selectedSymbol) {
            selectedKey.setSelected(false);
            selectedKey.setText(selectedSymbol);
            selectionState = SelectionState.STATE_NO_SELECTION;
            updateMenuItems(false);
            setSymbolHighlight(null);
            saveSymbols();
        }
    }

    private void clearKey() {
        //Remove text from selected key
        selectedKey.setSelected(false);
        // The same blank marker blankSymbols uses, so a cleared key saves as a blank entry.
        selectedKey.setText("\0");
        selectionState = SelectionState.STATE_NO_SELECTION;
        saveSymbols();
        updateMenuItems(false);
    }

    /**
     * Swapping the texts and saving is enough, because saveSymbols rebuilds the list from the
     * keys. For example, keys showing ! and ? end up showing ? and !. The caller has already
     * removed the highlight from selectedKey.
     */
    private void swapWithSelectedKey(TextView targetKey) {
        CharSequence swap = selectedKey.getText();
        selectedKey.setText(targetKey.getText());
        targetKey.setText(swap);
        selectionState = SelectionState.STATE_NO_SELECTION;
        saveSymbols();
    }

    /**
     * Copies each key's text into the list slot at its index, overwriting the list in place. When
     * the size is not 20 the keys are not read, and the defaults are saved instead.
     */
    private void saveNumpadSymbols(LinearLayout numpad) {
        //If the symbols list is the wrong size, restore the defaults instead of saving
        if (symbols.size() != 20) {
            symbols = defaultSymbols();
            return;
        }

        forEachNumpadKey(numpad, new KeyVisitor() {
            public void bindKey(int index, TextView key) {
                String keySym = key.getText().toString();
                symbols.set(index, keySym);
            }
        });
    }

    private List<String> loadSymbols() {

        List<String> s = SettingsManager.loadList(prefs, "custom_slideboard_symbols");

        //Validate loaded symbols, if they're bad, generate a new defaults.
        if (s.size() != 20) {
            return defaultSymbols();
        }
        return s;
    }

    private List<String> defaultSymbols() {
        // Arrays.asList gives a fixed-size list backed by the resource array. The set calls in
        // saveNumpadSymbols work on it, but adding or removing entries would throw.
        return Arrays.asList(getResources().getStringArray(R.array.slideboard_numpad_symbols));
    }

    private List<String> blankSymbols() {
        List<String> blanks = new ArrayList<>();

        // Twenty blank markers, the same size check the load and save paths apply.
        for (int i = 0; i < 20; ++i) {
            blanks.add("\0");
        }

        return blanks;
    }


    /**
     * Called by forEachNumpadKey with a running row-order index and the key view, for binding or
     * for reading keys.
     */
    interface KeyVisitor {
        void bindKey(int i, TextView key);
    }


    /**
     * Tap handler for numpad keys. The action depends on what was selected before the tap.
     */
    private final class KeyClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (selectionState) {
                //If no key is selected, select the clicked key
                default:
                    selectedKey = (TextView) v;
                    selectionState = SelectionState.STATE_KEY_SELECTED;
                    selectedKey.setSelected(true);
                    break;
                //If another key is selected, swap current with selected
                case STATE_KEY_SELECTED:
                    selectedKey.setSelected(false);
                    // Tapping the already selected key again just deselects it, with no swap.
                    if (selectedKey.equals(v)) {
                        selectionState = SelectionState.STATE_NO_SELECTION;
                        break;
                    }
                    swapWithSelectedKey((TextView) v);
                    break;
                //If a symbol is currently selected, put it on the clicked key
                case STATE_SYMBOL_SELECTED:
                    // A symbol was tapped first, so this key becomes the target for it.
                    selectedKey = (TextView) v;
                    revertKeyText();
                    break;
                //Ignore clicks while a symbol is being dragged
                case STATE_SYMBOL_LONGPRESS:
                    break;
            }
            // After a swap, a deselect or a symbol placement the state is no longer key-selected,
            // so delete is hidden again.
            updateMenuItems(CustomizeSlideBoardFragment.this.selectionState == SelectionState.STATE_KEY_SELECTED);
        }
    }

    /**
     * Tap handler for symbol list items. It mirrors KeyClickListener, with the roles of key and
     * symbol reversed.
     */
    private final class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView textView = (TextView) view.findViewById(R.id.symbol_list_text_view);
            switch (selectionState) {
                default:
                    //If nothing else is selected, select the current symbol
                    selectedSymbol = textView.getText();
                    selectionState = SelectionState.STATE_SYMBOL_SELECTED;
                    setSymbolHighlight(selectedSymbol);
                    break;
                case STATE_KEY_SELECTED:
                    selectedSymbol = textView.getText();
                    // A key was tapped first, so the tapped symbol is written onto that key and
                    // saved.
                    revertKeyText();
                    break;
                case STATE_SYMBOL_SELECTED:
                case STATE_SYMBOL_LONGPRESS:
                    //If the currently selected symbol matches, unselect
                    if (selectedSymbol.equals(textView.getText())) {
                        selectionState = SelectionState.STATE_NO_SELECTION;
                        setSymbolHighlight(null);
                        break;
                    }
                    //Swap to new selected symbol
                    selectedSymbol = textView.getText();
                    setSymbolHighlight(selectedSymbol);
                    break;
            }
        }
    }

    /**
     * Starts dragging a symbol. The clip data is empty because the symbol travels in
     * selectedSymbol. Returning true consumes the long press, so no item click follows.
     */
    private final class LongPressListener implements AdapterView.OnItemLongClickListener {

        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            TextView textView = (TextView) view.findViewById(R.id.symbol_list_text_view);
            //Remove the current selection, whatever it may be
            if(selectionState == SelectionState.STATE_KEY_SELECTED) {
                // Only the key highlight needs undoing here; the symbol highlight is replaced just
                // below.
                selectedKey.setSelected(false);
            }
            selectionState = SelectionState.STATE_SYMBOL_LONGPRESS;
            selectedSymbol = textView.getText();
            setSymbolHighlight(selectedSymbol);
            view.startDrag(
                    ClipData.newPlainText("", ""),
                    new SymbolDragShadowBuilder(view, context),
                    view,
                    0);
            return true;
        }
    }


    /**
     * Set on every key. It highlights a key while the drag hovers over it and places the symbol on
     * drop. Returning true for every event, including the drag start, keeps each key receiving
     * this drag's events.
     */
    private final class DragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {

            switch (event.getAction()) {

                case DragEvent.ACTION_DROP:
                    // The drop target becomes selectedKey, so revertKeyText writes the symbol
                    // chosen by the long press onto it.
                    selectedKey = (TextView) v;
                    revertKeyText();
                    break;

                case DragEvent.ACTION_DRAG_ENTERED:
                    v.setSelected(true);
                    break;

                case DragEvent.ACTION_DRAG_EXITED:
                    v.setSelected(false);
                    break;

                case DragEvent.ACTION_DRAG_ENDED:
                    // The drag end reaches every key, even after a drop outside all keys, so the
                    // highlight and state are always reset.
                    setSymbolHighlight(null);
                    selectionState = SelectionState.STATE_NO_SELECTION;
                    break;

                default:
                    break;
            }

            return true;
        }
    }

    /**
     * null removes the highlight. It acts only on the tab recorded in selectedTab.
     */
    private void setSymbolHighlight(CharSequence selectedSymbol) {
        this.adapter.updateTabFilter(selectedSymbol, selectedTab);
    }

    /**
     * getSelectedSymbol also resets the state to no selection, so the controller takes the symbol
     * once. It should call isSymbolSelected first.
     */
    private SymbolTabsController.SymbolSelectionSource createSymbolCallbacks() {
        return new SymbolTabsController.SymbolSelectionSource() {
            @Override
            public boolean isSymbolSelected() {
                return selectionState
                        == CustomizeSlideBoardFragment.SelectionState.STATE_SYMBOL_SELECTED;
            }

            @Override
            public CharSequence getSelectedSymbol() {
                selectionState = CustomizeSlideBoardFragment.SelectionState.STATE_NO_SELECTION;
                return selectedSymbol;
            }
        };
    }

    private void setupTabs(SymbolTabsController tabsController) {
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                super.onTabSelected(tab);
                // Switching tabs drops a tap-selected symbol. The clear runs before selectedTab
                // changes, so it removes the highlight from the tab being left.
                if (selectionState == SelectionState.STATE_SYMBOL_SELECTED) {
                    selectionState = SelectionState.STATE_NO_SELECTION;
                    setSymbolHighlight(null);
                }
                selectedTab = tab.getPosition();
            }
        });

        int tabCount = tabLayout.getTabCount();
        for (int i = 0; i < tabCount; i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            // Titles come from the controller by position and replace the adapter's default tab
            // text.
            int titleStringId = tabsController.getCategoryTitleId(i);
            if (tab != null) {
                tab.setText(titleStringId);
            }
        }
        // Records the starting tab so highlights work before any tab change.
        selectedTab = tabLayout.getSelectedTabPosition();
    }
}
