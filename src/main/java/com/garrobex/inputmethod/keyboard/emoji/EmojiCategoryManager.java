package com.garrobex.inputmethod.keyboard.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.Log;
import android.util.Pair;

import com.garrobex.inputmethod.core.settings.SettingsManager;
import com.garrobex.inputmethod.core.utils.EmojiRegistry;
import com.garrobex.inputmethod.keyboard.EmojiPagesBuilder;
import com.garrobex.inputmethod.keyboard.KeyboardBuilderHost;
import com.garrobex.keyboard.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A manager, which holds information about emoji categories and their respective pages
 */
final class EmojiCategoryManager
{
    /**
     * Index i is the category id used throughout this class: 0 is Recents and 1 to 9 follow the
     * EmojiCategory indices in declaration order. categoryIconAttrs, categoryDescriptionIds and
     * pageSizes are read by the same id, so all of them must keep this length and order. makeKey
     * uses these names as key prefixes and indexForKey splits keys on "-", so a name must not
     * contain "-".
     */
    static private final String[] categoryNames = {
        "Recents",
        EmojiCategory.SMILEYS_PEOPLE.getLabel(),
        EmojiCategory.ANIMALS_NATURE.getLabel(),
        EmojiCategory.FOOD_DRINK.getLabel(),
        EmojiCategory.TRAVEL_PLACES.getLabel(),
        EmojiCategory.ACTIVITIES.getLabel(),
        EmojiCategory.OBJECTS.getLabel(),
        EmojiCategory.SYMBOLS.getLabel(),
        EmojiCategory.FLAGS.getLabel(),
        EmojiCategory.EMOTICON.getLabel()
    };

    // Indices into the styleable array of emoji category icons
    static private final int[] categoryIconAttrs = {
        16, 14, 12, 11, 15, 8, 13, 17, 10, 9
    };

    /**
     * Spoken descriptions, read by category id in the same order as categoryNames.
     */
    static private final int[] categoryDescriptionIds = {
        R.string.spoken_descrption_emoji_category_recents,
        R.string.spoken_descrption_emoji_category_people,
        R.string.spoken_descrption_emoji_category_nature,
        R.string.spoken_descrption_emoji_category_eight_food_drink,
        R.string.spoken_descrption_emoji_category_places,
        R.string.spoken_descrption_emoji_category_eight_activity,
        R.string.spoken_descrption_emoji_category_objects,
        R.string.spoken_descrption_emoji_category_symbols,
        R.string.spoken_descrption_emoji_category_flags,
        R.string.spoken_descrption_emoji_category_emoticons
    };

    /**
     * Reverse of categoryNames, filled in the constructor and read by indexForKey.
     */
    private final HashMap<String, Integer> categoryIndexByName = new HashMap<>();
    private final int[] categoryIconIds = new int[categoryNames.length];

    private final Resources resources;
    private final ArrayList<CategoryInfo> categories = new ArrayList<>();
    /**
     * Keys come from makeCacheKey. Loading happens under synchronized(pageCache) so that the
     * lookup and the build happen as one step.
     */
    private final ConcurrentHashMap<Long, EmojiPageKeyboard> pageCache = new ConcurrentHashMap<>();
    private final SharedPreferences preferences;
    private final int maxKeysPerPage;
    private final KeyboardBuilderHost keyboardProvider;
    private EmojiPagesBuilder emojiKeyboardBuilder;
    /**
     * Holds a category id, not a position in the categories list.
     */
    private int currentCategory = -1;
    private int selectedIndex = 0;
    /**
     * Page count per category id. A category's entry stays 0 until its first page has been loaded.
     */
    private int[] pageSizes = new int[categoryNames.length];
    private int defaultCategory = EmojiCategory.SMILEYS_PEOPLE.getIndex();

    private final static String logTag = "b";

    /**
     * Constructs a new EmojiCategoryManager object
     * @param preferences the shared preferences
     * @param context the application context
     * @param keyboardHost the host for keyboard builders
     * @param emojiCategoryIcons the styleable array for emoji category icons
     */
    public EmojiCategoryManager(SharedPreferences preferences,
                                Context context,
                                KeyboardBuilderHost keyboardHost,
                                TypedArray emojiCategoryIcons)
    {
        this.preferences = preferences;
        resources = context.getResources();
        maxKeysPerPage = resources.getInteger(R.integer.config_emoji_keyboard_max_page_key_count);
        keyboardProvider = keyboardHost;

        for (int i = 0; i < categoryNames.length; i++) {
            categoryIndexByName.put(categoryNames[i], i);
            // A missing icon attribute gives resource id 0.
            categoryIconIds[i] = emojiCategoryIcons.getResourceId(categoryIconAttrs[i], 0);
        }
        Map<EmojiCategory, List<String>> categoryMap = EmojiRegistry.INSTANCE.getCategoryMap();

        emojiKeyboardBuilder = new EmojiPagesBuilder(context, preferences,
                keyboardProvider, categoryMap);

        // Recents page always exists, even if empty
        addCategory(0);
        // Categories are added in enum order after Recents, and this list order is also the pager
        // order. A category with no pages is left out, so list positions can differ from category
        // ids.
        for (EmojiCategory category : EmojiCategory.values()) {
            addCategory(category.getIndex());
        }
        // Get previously selected emoji category
        currentCategory = SettingsManager.readLastShownEmojiCategory(this.preferences, defaultCategory);
        if (currentCategory >= categories.size()) {
            // Category shown last time is not available anymore
            currentCategory = defaultCategory;
        }
        // Check whether recent page is empty
        EmojiPageKeyboard currentPage = getOrLoadPage(0, 0);
        // The fallback applies only when Recents was the restored category. It is not written back
        // to preferences, because setCurrentCategory is not called here.
        if ((currentCategory == 0) && currentPage.getKeys().isEmpty()) {
            Log.i(logTag, "No recent emojis found, starting in category " + currentCategory);
            // Recents page is empty, switch focus to default page
            currentCategory = defaultCategory;
        }
    }

    /**
     * Builds the first page of the specified category and adds the category to the category list
     * if it has any pages
     * @param categoryIndex zero-based category index of category to add
     */
    private void addCategory(int categoryIndex)
    {
        // Build first page of this category
        getOrLoadPage(categoryIndex, 0);
        // getOrLoadPage fills pageSizes as a side effect, so it must run before this check.
        if (pageSizes[categoryIndex] > 0) {
            CategoryInfo cat = new CategoryInfo(categoryIndex, getPageSize(categoryIndex));
            categories.add(cat);
        }
    }

    /**
     * Creates a key for the given category and page
     * @param categoryId the category id
     * @param pageId the page id
     * @return a key that uniquely maps to the pair (categoryId, pageId)
     */
    public String makeKey(int categoryId, int pageId)
    {
        // Example: makeKey(3, 2) returns "Food and Drink-2".
        return categoryNames[categoryId] + "-" + pageId;
    }

    /**
     * Returns the category index associated with a page key
     * @param key the page key
     * @return the category index
     */
    public int indexForKey(String key)
    {
        // Only the text before the first "-" is used. An unknown name makes get return null, and
        // unboxing that null throws NullPointerException.
        String[] split = key.split("-");
        return categoryIndexByName.get(split[0]);
    }

    /**
     * Returns a resource identifier for the icon which represents the category
     * with the given index
     * @param categoryIndex the category index
     * @return a resource identifier for the icon
     */
    public int getCategoryIconId(int categoryIndex)
    {
        return categoryIconIds[categoryIndex];
    }

    /**
     * Returns a spoken description for the category with the given index
     * @param categoryIndex the category index
     * @return the spoken description
     */
    public String getCategoryDescription(int categoryIndex)
    {
        return resources.getString(categoryDescriptionIds[categoryIndex]);
    }

    public ArrayList<CategoryInfo> getCategories() {
        return categories;
    }

    public int getCurrentCategory() {
        return currentCategory;
    }

    public int getCurrentCategoryPageCount() {
        return getCategoryPageCount(currentCategory);
    }

    /**
     * Returns the number of pages in the category with the given category id
     * @param categoryId category id
     * @return number of pages in the specified category
     */
    public int getCategoryPageCount(int categoryId) {
        // Looks up by id. A category that was never added, for example one with no pages, gives 0.
        for (CategoryInfo category : categories) {
            if (category.categoryId == categoryId) {
                return category.pageCount;
            }
        }
        Log.w(logTag, "Invalid category id: " + categoryId);
        return 0;
    }

    public void setCurrentCategory(int currentCategory) {
        this.currentCategory = currentCategory;
        SettingsManager.writeLastShownEmojiCategory(preferences, currentCategory);
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public boolean isRecentsSelected() {
        return currentCategory == 0;
    }

    /**
     * Returns the zero-based position of the given category in the category list
     * @param categoryId category id of the category to get the position of
     * @return zero-based position of the given category
     */
    public int getCategoryPosition(int categoryId) {
        // If the id is not found this falls back to 0, the position Recents always holds.
        for (int i = 0; i < categories.size(); i++) {
            if (categories.get(i).categoryId == categoryId) {
                return i;
            }
        }
        Log.w(logTag, "categoryId not found: " + categoryId);
        return 0;
    }


    /**
     * Calculates and returns the position of the given category. The position is equal to the
     * number of pages between the start of the page list and the start of the given category.
     * @param categoryId category id of the category to get start position of
     * @return position of given category
     */
    public int getCategoryStartIndex(int categoryId) {
        // Example: if Recents has 1 page and Smileys and People has 3, the start index of Animals
        // and Nature is 4. A missing id gives 0.
        int index = 0;
        for (int i = 0; i < categories.size(); i++) {
            CategoryInfo category = categories.get(i);
            if (category.categoryId == categoryId) {
                return index;
            }
            index += category.pageCount;
        }
        Log.w(logTag, "categoryId not found: " + categoryId);
        return 0;
    }

    public String getCategoryName(int categoryId) {
        return categoryNames[categoryId];
    }

    public int getRecentsPosition() {
        return getCategoryPosition(0);
    }

    private int getPageSize(int categoryId) {
        return pageSizes[categoryId];
    }

    /**
     * Converts absolute page position to position within category
     * @param position zero-based absolute position
     * @return Pair whose first item is the category id and the second item is the position within
     * that category
     */
    public Pair<Integer, Integer> resolvePosition(int position)
    {
        // Example: with page counts 1, 3 and 2 for ids 0, 1 and 2, position 2 resolves to (1, 1).
        // A position at or past the total returns null.
        int count = 0;
        Iterator<CategoryInfo> iterator = categories.iterator();
        while (iterator.hasNext()) {
            CategoryInfo category = iterator.next();
            int newCount = count + category.pageCount;
            if (newCount > position) {
                return new Pair<>(category.categoryId, position - count);
            }
            count = newCount;
        }
        return null;
    }

    public EmojiPageKeyboard getPage(int position)
    {
        Pair<Integer, Integer> pos = resolvePosition(position);
        if (pos != null) {
            return getOrLoadPage(pos.first, pos.second);
        }
        else {
            return null;
        }
    }

    /**
     * categoryId goes in the high 32 bits and pageId in the low 32 bits. Example: (2, 5) gives
     * 8589934597. A negative pageId would sign-extend over the high bits, so page ids must be
     * non-negative for keys to stay distinct.
     */
    private static final Long makeCacheKey(int categoryId, int pageId)
    {
        return (((long) categoryId) << 32) | pageId;
    }

    public EmojiPageKeyboard getOrLoadPage(int categoryId, int pageId)
    {
        synchronized (pageCache) {
            Long key = makeCacheKey(categoryId, pageId);
            if (pageCache.containsKey(key)) {
                return pageCache.get(key);
            }

            // Recents is always a single page, filled from stored recents, and its page count is
            // fixed at 1.
            if (categoryId == 0) {
                EmojiPageKeyboard recents = new EmojiPageKeyboard(
                        preferences,
                        keyboardProvider.getKeyboard(12),
                        maxKeysPerPage,
                        categoryId,
                        emojiKeyboardBuilder.getLocale()
                );
                recents.loadRecentKeys();
                pageCache.put(key, recents);
                pageSizes[categoryId] = 1;
                return recents;
            }
            EmojiCategory category = EmojiCategory.fromIndex(categoryId);
            // The first request for any page of a category builds and caches all of its pages. The
            // result is null if pageId is past the last page.
            List<EmojiPageKeyboard> pages = emojiKeyboardBuilder.buildEmojiPages(category);
            pageSizes[categoryId] = pages.size();

            for (int i = 0; i < pages.size(); i++) {
                pageCache.put(makeCacheKey(categoryId, i), pages.get(i));
            }
            return pageCache.get(key);
        }
    }

    public int getTotalCount()
    {
        // This equals the pager's page count.
        int totalCount = 0;
        for (CategoryInfo category : categories) {
            totalCount += category.pageCount;
        }
        return totalCount;
    }

    /**
     * Immutable. pageCount is captured when the category is added.
     */
    public final static class CategoryInfo {
        public final int pageCount;
        public final int categoryId;

        public CategoryInfo(int categoryId, int pageCount)
        {
            this.categoryId = categoryId;
            this.pageCount = pageCount;
        }
    }
}
