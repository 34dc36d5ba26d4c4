/*
 * Holds the eight symbol tabs and builds their pages: seven tabs read their symbols from
 * string-array resources and the last reads a saved custom list from the preferences. Each built
 * page is a grid whose adapter is stored by position in tabAdapters, so setTabFilter and the
 * custom-tab edits can mark the selection and redraw. On the custom tab, an add button opens a
 * dialog that turns a hexadecimal code point into a character, and a delete button removes the
 * selected symbol; both save the list back to the preferences.
 */
package com.garrobex.inputmethod.core.settings.customsymbolpage;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SymbolTabsController {

    /**
     * Supplies the symbol currently selected elsewhere on the page; deletion goes ahead only while
     * isSymbolSelected returns true.
     */
    interface SymbolSelectionSource {
        boolean isSymbolSelected();

        CharSequence getSelectedSymbol();
    }
    private SymbolSelectionSource selectionSource;

    /**
     * Indexed by tab position; the pager's getCount reads its size, so the tabs have to be added
     * before pages are requested.
     */
    private final ArrayList<SymbolTabData> tabs = new ArrayList<SymbolTabData>();
    private final SharedPreferences preferences;
    private final Resources resources;
    private final Activity activity;

    /**
     * Grid adapters indexed by tab position and filled as pages are created; positions below the
     * highest built one that have no page yet hold an empty placeholder adapter.
     */
    private final ArrayList<SymbolListAdapter<String>> tabAdapters = new ArrayList<>();

    // unicode entry strip of the custom tab
    private LinearLayout unicodeStrip;
    /**
     * Same list object as the data of tab 7 and of its grid adapter, so adding or removing here
     * changes what that grid shows after notifyDataSetChanged.
     */
    private ArrayList<String> customSymbols;

    public SymbolTabsController(final SharedPreferences preferences, final Resources resources,
                                final Activity activity, SymbolSelectionSource selectionSource) {
        this.preferences = preferences;
        this.resources = resources;
        this.activity = activity;
        this.selectionSource = selectionSource;
        // emoji, punctuation, accents, brackets, currency, math, arrows, custom
        addTab(0);
        addTab(1);
        addTab(2);
        addTab(3);
        addTab(4);
        addTab(5);
        addTab(6);
        addTab(7);
    }

    /**
     * Parallel to categoryArrayIds: the position in each array is the tab index.
     */
    private static final int[] categoryTitleIds = {R.string.symbol_list_category_emoji_title,
            R.string.symbol_list_category_punctuation_title, R.string.symbol_list_category_accents_title,
            R.string.symbol_list_category_brackets_title, R.string.symbol_list_category_currency_title,
            R.string.symbol_list_category_math_title, R.string.symbol_list_category_arrows_title,
            R.string.symbol_list_category_custom_title};

    public int getCategoryTitleId(int index) {
        return categoryTitleIds[index];
    }

    /**
     * The -1 for the custom tab is never looked up, because addTab loads index 7 from the
     * preferences instead of from resources.
     */
    private static final int[] categoryArrayIds = {R.array.symbols_list_emoji,
            R.array.symbols_list_punctuation, R.array.symbols_list_accents,
            R.array.symbols_list_brackets, R.array.symbols_list_currency,
            R.array.symbols_list_math, R.array.symbols_list_arrows,
            -1
    }; 

    public int getCategoryArrayId(int index) {
        return categoryArrayIds[index];
    }

    /**
     * Appends rather than inserting at index, so tabs have to be added in ascending order for list
     * position to match the index; the constructor adds 0 to 7.
     */
    public void addTab(int index) {
        final ArrayList<String> symbols;
        final int layoutId;
        // index 7 is the custom tab, loaded from the preferences
        if (index != 7) {
            String[] strings = resources.getStringArray(getCategoryArrayId(index));
            symbols = new ArrayList<>(Arrays.asList(strings));
            layoutId = R.layout.symbol_list_tab;
        } else {
            final List<String> customList = 
                    CustomSymbolPageFragment.loadLayout("pref_additional_symbol_list", preferences);
            // A null result becomes an empty, mutable list so the custom tab can still accept
            // additions.
            if (customList == null) {
                symbols = new ArrayList<>();
            } else {
                symbols = new ArrayList<>(customList);
            }
            layoutId = R.layout.symbol_list_custom_tab;
            customSymbols = symbols;
        }
        SymbolTabData tabData = new SymbolTabData(symbols, layoutId);
        tabs.add(tabData);
    }

    public ArrayList<SymbolTabData> getTabs() {
        return tabs;
    }

    static public class SymbolTabData {
        public final ArrayList<String> symbols;
        public final int layoutId;

        public SymbolTabData(final ArrayList<String> symbols, final int layoutId) {
            this.symbols = symbols;
            this.layoutId = layoutId;
        }
    }

    /**
     * Inflates the tab layout without attaching it, leaving attachment to the pager adapter, and
     * binds a new grid adapter over the tab's own symbol list.
     */
    public LinearLayout createTabView(final int position, final ViewGroup container,
                                      final AdapterView.OnItemClickListener itemClickListener,
                                      final AdapterView.OnItemLongClickListener itemLongClickListener) {

        final SymbolTabData tabData = tabs.get(position);
        LayoutInflater inflater = LayoutInflater.from(activity);

        LinearLayout tabView = (LinearLayout)inflater.inflate(tabData.layoutId, container, false);

        final SymbolListAdapter<String> columnsWrappedAdapter = 
                new SymbolListAdapter<>(activity,
                        android.R.layout.simple_list_item_1, tabData.symbols);

        final GridView categoryList = (GridView) tabView.findViewById(R.id.symbols_category_list);
        categoryList.setOnItemClickListener(itemClickListener);
        categoryList.setOnItemLongClickListener(itemLongClickListener);
        categoryList.setAdapter(columnsWrappedAdapter);
        
        // Position 7 uses the custom tab layout, and its add and delete buttons are wired here.
        if (position == 7) {
            setupUnicodeControls(tabView);
        }
        // Keeps tabAdapters.get(position) pointing at this page's adapter: append when this
        // position is next in line, pad with empty placeholders when pages are built out of order,
        // and replace when a page is rebuilt. Example: with 2 adapters stored and position 5,
        // three placeholders fill 2 to 4 and the real adapter lands at 5.
        if (position == tabAdapters.size()) {
            tabAdapters.add(position, columnsWrappedAdapter);
        } else if (position > tabAdapters.size()) {
            // fill in empty ones
            int adapterCount = position - tabAdapters.size();
            // One empty adapter instance is shared by all placeholder slots; building one of those
            // positions later replaces it through the set branch.
            SymbolListAdapter<String> noAdapter = new SymbolListAdapter<>(activity,
                android.R.layout.simple_list_item_1, new ArrayList<String>());
            for (int i = 0; i < adapterCount; i++) {
                tabAdapters.add(noAdapter);
            }
            tabAdapters.add(columnsWrappedAdapter);
        } else {
            tabAdapters.set(position, columnsWrappedAdapter);
        }
        return tabView;
    }

    /**
     * Runs before this page's adapter is stored in tabAdapters; the listeners read it only on
     * later clicks.
     */
    private void setupUnicodeControls(LinearLayout tabView) {
        unicodeStrip = (LinearLayout) tabView.findViewById(R.id.enter_unicode_strip);
        ImageButton deleteButton = (ImageButton) tabView.findViewById(R.id.delete_unicode_btn);

        final ImageButton addButton = (ImageButton) tabView.findViewById(R.id.add_unicode_button);
        addButton.setOnClickListener(new android.view.View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showAddUnicodeDialog();
            }
        });

        deleteButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing happens without a current selection.
                if (selectionSource.isSymbolSelected()) {
                    removeCustomSymbol();
                }
            }
        });
    }

    // *********************Custom Symbol Page Methods********************************

    private void showAddUnicodeDialog() {
        final AlertDialog symbolEntryDialog = buildAddSymbolDialog().create();
        // Asks for the soft keyboard to open together with the dialog so a code can be typed at
        // once.
        symbolEntryDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        symbolEntryDialog.show();
        final EditText text =
                (EditText) symbolEntryDialog.findViewById(R.id.unicode_text_field);

        // add listener to the add button so that the dialog is not dismissed unless we add a good
        // value
        bindEnterKeyToButton(text, symbolEntryDialog);
        // The button is fetched only after show, when the dialog's buttons exist; a listener set
        // this way does not dismiss the dialog by itself, so rejected input leaves it open.
        symbolEntryDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // True means the symbol was added and saved; false, for a duplicate or a
                    // disallowed character, keeps the dialog open for another try.
                    if (addUnicodeSymbol(text)) {
                        // the text was good so we are good to dismiss the dialog now
                        symbolEntryDialog.dismiss();
                    }
                } catch (NumberFormatException ex) {
                    // Reached when the field is empty or the value is too large for an int,
                    // because parseInt then throws.
                    Toast.makeText(activity, R.string.customized_symbol_page_character_not_allowed,
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private AlertDialog.Builder buildAddSymbolDialog() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.customized_symbol_page_add_button_description);
        final LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout layout = new LinearLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 
                LinearLayout.LayoutParams.MATCH_PARENT);
        layout.setLayoutParams(layoutParams);
        View dialogView = inflater.inflate(R.layout.symbol_list_custom_tab_add_symbol_dialog, 
                layout);
        EditText text = 
                (EditText)dialogView.findViewById(R.id.unicode_text_field);

        configureUnicodeInput(text);
        // The empty positive handler only makes the button exist; its real listener is installed
        // after show in showAddUnicodeDialog.
        builder.setView(dialogView)
               .setPositiveButton(R.string.add, new DialogInterface.OnClickListener() {

                   @Override
                   public void onClick(DialogInterface dialog, int which) {
                      // handled by the listener set once the dialog is shown
                   }
               })
               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                   @Override
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.dismiss();
                   }
               });
        return builder;
    }

    private void bindEnterKeyToButton(EditText text, final AlertDialog dialog) {
        // bind the enter button on the Keyboard View to function as a click to the OK button
        // to make it simpler to add values sequentially
        text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v,
                                          int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, and it goes through the positive button so
                // typed codes pass the same checks and the dialog stays open after a rejection.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    Button okButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    okButton.performClick();
                    handled = true;
                }
                return handled;
            }
        });
    }

    private void configureUnicodeInput(EditText text) {
        // allowed values: hexadecimal digits only
        InputFilter maiuscoleAllowed = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart,
                                       int dend) {
                // Checks each character of the inserted chunk; returning an empty string drops the
                // whole chunk, and returning null keeps the edit as typed. Example: pasting 1g is
                // dropped because g is a letter outside A to F, while af passes because the
                // comparison ignores case.
                for (int i = start; i < end; i++) {
                    if (!Character.isLetterOrDigit(source.charAt(i))) {
                        return "";
                    }
                    if (Character.isLetter(source.charAt(i))) {
                        final String[] allowedLetters = new String[]{"A", "B", "C", "D", "E", "F"};

                        boolean isGoodLetter = false;
                        for (String l : allowedLetters) {
                            if (l.equalsIgnoreCase(String.valueOf(source.charAt(i)))) {
                                isGoodLetter = true;
                            }
                        }
                        if (!isGoodLetter) {
                            return "";
                        }
                    }
                }
                return null;
            }
        };
        // This filter replaces any filters already set on the field.
        text.setFilters(new InputFilter[]{maiuscoleAllowed});
        text.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    }

    private void removeCustomSymbol() {
        if (selectionSource.isSymbolSelected()) {
            // Removes the first entry equal to the selected symbol's text, saves, then clears the
            // tab 7 selection so no cell stays marked for a symbol that is gone.
            customSymbols.remove(String.valueOf(selectionSource.getSelectedSymbol()));
            CustomSymbolPageFragment.saveLayout(customSymbols,
                    "pref_additional_symbol_list",
                    preferences);
            setTabFilter(null, 7);
            final SymbolListAdapter adapter = tabAdapters.get(7);
            adapter.notifyDataSetChanged();
        }
    }

    private boolean addUnicodeSymbol(EditText text) {
        // An empty field or a value above 7FFFFFFF throws NumberFormatException, and the positive
        // button handler turns it into a toast.
        final int i = Integer.parseInt(text.getText().toString(), 16); // parsing as hex constant
        final boolean isValidType = Character.isDefined(i)
                && Character.getType(i) != Character.CONTROL; // control characters are rejected
        if (isValidType) {
            // Example: 20AC parses to 8364, a defined non-control code point, and gives one char;
            // 1F600 lies above the 16-bit range and gives a surrogate pair of two chars.
            char[] chars = Character.toChars(i);
            StringBuilder sb = new StringBuilder();
            for (char c : chars) {
                sb.append(c);
            }
            String s = sb.toString();
            if (customSymbols != null) {
                // A duplicate is refused with a toast and the field is left unchanged; a new
                // symbol goes to the front so it appears first in the grid.
                if (customSymbols.contains(s)) {
                    Toast.makeText(activity, R.string.customized_symbol_page_symbol_list_add_error,
                            Toast.LENGTH_SHORT).show();
                    return false;
                } else {
                    customSymbols.add(0, s);
                }
            } else {
                customSymbols = new ArrayList<>();
                customSymbols.add(s);
            }
            CustomSymbolPageFragment.saveLayout(customSymbols,
                    "pref_additional_symbol_list", 
                    preferences);
            // Relies on the custom tab page having been created, which is the case whenever its
            // add button can be clicked.
            SymbolListAdapter adapter = tabAdapters.get(7);
            adapter.notifyDataSetChanged();
            text.setText("");
            return true;
        } else {
            // show an error
            Toast.makeText(activity, R.string.customized_symbol_page_character_not_allowed,
                    Toast.LENGTH_SHORT).show();
        }
        return false;
    }
    // *********************End of Custom Symbol Page Methods********************************

    public void setTabFilter(CharSequence text, int tabIndex) {
        // Calls for a tab whose page has not been built are ignored; a null text clears the
        // selection in that grid.
        if (tabAdapters.size() > tabIndex) {
            SymbolListAdapter adapter = tabAdapters.get(tabIndex);
            adapter.setSelectedText(text);
            adapter.notifyDataSetChanged();
        }
    }

}
