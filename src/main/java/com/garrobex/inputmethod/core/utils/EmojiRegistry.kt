/*
 * Builds a process-wide table of emoji entries from string-array resources and answers keyboard
 * lookups against it. initEmoji must run first. loadEmojiData filters each resource key with a
 * glyph check chosen by SDK level, stores EmojiEntry objects in the shared entries map and records
 * stripped forms in normalizedKeys. EmojiRegistry forwards each public call to one EmojiLookup,
 * whose maps are the same HashMap instances as the registry's. categoryMap, getEmojiKeys and
 * getEmojiKey read entries, and normalizeEmoji reads normalizedKeys.
 */
package com.garrobex.inputmethod.core.utils

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Paint
import android.os.Build
import com.garrobex.inputmethod.keyboard.emoji.EmojiCategory
import com.garrobex.inputmethod.keyboard.emoji.EmojiSubcategory
import com.garrobex.inputmethod.keyboard.internal.KeyHint
import com.garrobex.inputmethod.keyboard.internal.KeyLabelCode
import com.garrobex.keyboard.R
import com.google.common.collect.ImmutableSortedSet
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale

object EmojiRegistry {
    /**
     * Keyed by the emoji string as registered. Filled by loadEmojiData and shared by reference
     * with EmojiLookup.entries.
     */
    val entries: HashMap<String, EmojiEntry> = HashMap()
    /**
     * Maps an emoji with every U+FE0F removed to its registered key, so lookups ignore that
     * variation selector.
     */
    val normalizedKeys: HashMap<String, String> = HashMap()
    /**
     * Read only in the SDK 23 branch of loadEmojiData and in addEmojiEntry under
     * isMissingEmojiMode. Keys containing any of these strings are admitted and re-keyed.
     */
    val missingEmoji: ImmutableSortedSet<String> = ImmutableSortedSet.of(
        "\uD83D\uDE4B",
        "\uD83D\uDC6E",
        "\uD83D\uDD75",
        "\uD83D\uDC82",
        "\uD83D\uDC73",
        "\uD83D\uDC77",
        "\uD83D\uDC71",
        "\uD83D\uDE4D",
        "\uD83D\uDE4E",
        "\uD83D\uDE45",
        "\uD83D\uDE46",
        "\uD83D\uDC81",
        "\uD83D\uDE47",
        "\uD83D\uDC86",
        "\uD83D\uDC87",
        "\uD83D\uDEB6",
        "\uD83C\uDFC3",
        "\uD83D\uDC6F",
        "\uD83D\uDD74",
        "\uD83D\uDDE3",
        "\uD83C\uDFCC",
        "\uD83C\uDFC4",
        "\uD83D\uDEA3",
        "\uD83C\uDFCA",
        "\u26F9\uD83C",
        "\uD83C\uDFCB",
        "\uD83D\uDEB4",
        "\uD83D\uDEB5",
        "\uD83C\uDFCE",
        "\uD83C\uDFCD",
        "\uD83D\uDC41",
        "\uD83D\uDECD",
        "\uD83D\uDD77",
        "\uD83D\uDD78",
        "\uD83C\uDFD5",
        "\uD83C\uDFD6",
        "\uD83C\uDFDC",
        "\uD83C\uDFDD",
        "\uD83C\uDFDF"
    )
    /**
     * A getter, so the whole category map is rebuilt on every read.
     */
    val categoryMap: Map<EmojiCategory, List<String>> get() = lookup.categoryMap
    fun normalizeEmoji(emoji: String): String? = lookup.normalizeEmoji(emoji)

    /**
     * Until this runs, entries is empty, so getEmojiKeys returns an empty array and getEmojiKey
     * returns null.
     */
    fun initEmoji(context: Context) = lookup.loadEmojiData(context)
    fun getEmojiKeys(keyStr: String, locale: Locale): Array<KeyHint> {
        return lookup.getEmojiKeys(keyStr, locale)
    }
    fun getEmojiKey(keyStr: String): KeyLabelCode? = lookup.getEmojiKey(keyStr)

    /**
     * Declared after entries, normalizedKeys and missingEmoji because EmojiLookup's constructor
     * reads them. Placed above them, the lookup would capture fields not yet initialized.
     */
    private val lookup: EmojiLookup = EmojiLookup()

    /**
     * Set by loadEmojiData at SDK 23. It makes addEmojiEntry re-key entries that contain a missing
     * emoji.
     */
    private var isMissingEmojiMode: Boolean = false
    /**
     * Set at SDK 21–22. It makes addEmojiEntry test children with hasGlyphCompat instead of
     * hasGlyph2.
     */
    private var isLegacyApi: Boolean = false
    /**
     * When true, both glyph checks accept any string without testing it.
     */
    private var isFullGlyphSupport: Boolean = false

    class EmojiLookup() {
        val entries: HashMap<String, EmojiEntry> = EmojiRegistry.entries
        val normalizedKeys: HashMap<String, String> = EmojiRegistry.normalizedKeys
        val missingEmoji = EmojiRegistry.missingEmoji
        fun parentFilter(criteria: String): (EmojiEntry) -> Boolean = { x: EmojiEntry -> x.parent.equals(criteria) }
        fun categoryFilter(criteria: EmojiCategory): (EmojiEntry) -> Boolean =
            { x: EmojiEntry -> x.category.equals(criteria) }

        /**
         * Keeps only top-level entries. For each category it sorts them by string, groups them by
         * subcategory in enum order through toSortedMap, and flattens the groups back to strings.
         * A category's list therefore runs subcategory by subcategory, each group sorted. A
         * category with no entries maps to an empty list.
         */
        val categoryMap: Map<EmojiCategory, List<String>>
            get() {
                // "\u0000" is the parent of top-level emoji
                val parentEntriesMap = applyFilters(listOf(parentFilter("\u0000")))
                return EmojiCategory.values().map { category ->
                    category to applyFilters(listOf(categoryFilter(category)), parentEntriesMap).entries
                        .sortedBy { entry -> entry.value.unicode }
                        .groupBy { entry -> entry.value.subcategory }.toSortedMap()
                        .flatMap { group -> group.value }
                        .map { entry -> entry.value.unicode }
                }.toMap()
            }


        fun loadEmojiData(context: Context) {
            val resources = context.resources

            val infoCategory = StringUtils.toMap(resources.getStringArray(R.array.emoji_category), false)
            val infoSubcategory = StringUtils.toMap(resources.getStringArray(R.array.emoji_subcategory), false)
            // Children lists keyed by emoji. Any key admitted below must appear here and in the
            // subcategory and parent arrays, or addEmojiEntry throws on its !! lookups.
            val infoChildren = StringUtils.toListMap(resources.getStringArray(R.array.emoji_has_modifier), true)
            val infoParent = StringUtils.toMap(resources.getStringArray(R.array.emoji_parent), true)

            infoCategory.keys.forEach { key ->
                when {
                    // Above 23, keys and their children are both tested with hasGlyph2.
                    Build.VERSION.SDK_INT > 23 -> {

                        if (key.hasGlyph2()) {
                            addEmojiEntry(infoCategory, infoSubcategory, infoParent, infoChildren, key)
                        }
                    }

                    // The legacy flag is set before the first addEmojiEntry call, so children here
                    // also go through hasGlyphCompat.
                    Build.VERSION.SDK_INT in 21..22 -> {
                        EmojiRegistry.isLegacyApi = true;
                        if (key.hasGlyphCompat()) {
                            addEmojiEntry(infoCategory, infoSubcategory, infoParent, infoChildren, key)
                        }
                    }
                    // The mode flag is set before adding, so addEmojiEntry re-keys matching
                    // entries.
                    Build.VERSION.SDK_INT == 23 -> {
                        EmojiRegistry.isMissingEmojiMode = true;
                        missingEmoji.forEach { item ->
                            if (key.contains(item) || key.hasGlyph2()) {
                                addEmojiEntry(infoCategory, infoSubcategory, infoParent, infoChildren, key)
                            }
                        }
                    }
                }
            }

            // Emoticons are added at every SDK level, including below 21 where no branch above
            // matches. They are top-level entries with no children.
            resources.getStringArray(R.array.emoticons).forEach { key ->
                entries[key] = EmojiEntry(key, EmojiCategory.EMOTICON, EmojiSubcategory.EMOTICON, "\u0000")
                    .apply { addChildren(ArrayList()) }
            }
        }

        fun addEmojiEntry(
            infoCategory: HashMap<String, String>,
            infoSubcategory: HashMap<String, String>,
            infoParent: HashMap<String, String>,
            infoChildren: HashMap<String, java.util.ArrayList<String>>,
            key: String
        ) {
            // A label that fromLabel maps to null makes the EmojiEntry construction below throw.
            val category = EmojiCategory.fromLabel(infoCategory[key]!!)
            val subcategory = EmojiSubcategory.fromLabel(infoSubcategory[key]!!)
            // Resources cannot hold U+0000, so an empty parent marks a top-level emoji.
            val parent = infoParent[key]!!.ifEmpty { "\u0000" }

            val entry = EmojiEntry(key, category!!, subcategory!!, parent)

            if (EmojiRegistry.isLegacyApi) {
                infoChildren[key]!!.forEach { childKey ->
                    if (childKey.hasGlyphCompat()) {
                        entry.addChild(childKey)
                    }
                }
            } else {
                infoChildren[key]!!.forEach { childKey ->
                    if (childKey.hasGlyph2()) {
                        entry.addChild(childKey)
                    }
                }
            }
            entries[key] = entry
            // A key containing U+FE0F is also reachable by its form without it, so normalizeEmoji
            // finds it either way.
            normalizedKeys[key.replace("\uFE0F", "")] = key

            // A key containing a missing emoji is re-registered under its first three chars, without children.
            if (isMissingEmojiMode) {
                missingEmoji.forEach { missingKey ->
                    if (key.length >= 3 && key.contains(missingKey)) {
                        // Keys shorter than three chars keep their entry as registered. If several keys
                        // share these three chars, the last one processed wins.
                        val splitKey = key.substring(0, 3)
                        entries.remove(key)
                        entries[splitKey] = EmojiEntry(splitKey, category, subcategory, parent)
                    }
                }
            }

            // For a key X followed by U+200D U+2640 U+FE0F, plain X also resolves to this full
            // key. If X is itself registered, whichever key is processed later owns that
            // normalized slot.
            if (key.contains("\u200D\u2640\uFE0F")) {
                normalizedKeys[key.replace("\uFE0F", "").replace("\u200D\u2640", "")] = key
            }

        }

        /**
         * Applies the filters in order, each producing a new map, so the result holds only entries
         * passing all of them. An empty filter list returns entrySet itself.
         */
        fun applyFilters(filters: List<(EmojiEntry) -> Boolean>, entrySet: Map<String, EmojiEntry> = entries)
                : Map<String, EmojiEntry> {
            var iterator: Map<String, EmojiEntry> = entrySet
            filters.forEach { filter ->
                iterator = iterator.filter { (_, entry) -> filter(entry) }
            }
            return iterator
        }

        @TargetApi(Build.VERSION_CODES.M)
        fun String.hasGlyph2(): Boolean {
            if (EmojiRegistry.isFullGlyphSupport) {
                return true
            }
            return try {
                return Paint().hasGlyph(this)
            } catch (exception: NoSuchMethodError) {
                ImListLoader.supportedEmoji.contains(this)
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        fun String.hasGlyphCompat(): Boolean {
            if (EmojiRegistry.isFullGlyphSupport) {
                return true
            }
            return try {
                WordFilter.hasGlyph(this)
            } catch (exception: NoSuchMethodError) {
                ImListLoader.supportedEmoji.contains(this)
            }
        }

        /**
         * Strips every U+FE0F before the lookup, matching how keys were stored. Returns null for
         * an unregistered emoji.
         */
        fun normalizeEmoji(emoji: String): String? {
            return normalizedKeys[emoji.replace("\uFE0F", "")]
        }

        /**
         * For an entry with children c1, c2 and unicode e, the result is [c1, c2, e]. An
         * unregistered key gives an empty array.
         */
        fun getEmojiKeys(keyStr: String, locale: Locale): Array<KeyHint> {
            // children first, followed by the emoji itself
            return entries[keyStr]?.let { entry ->
                (entry.children + entry.unicode).map { k ->
                    KeyHint(k, false, locale)
                }.toTypedArray()
            } ?: arrayOf()
        }

        /**
         * Passes the emoji string as both the first and last argument. Returns null when keyStr is
         * not registered.
         */
        fun getEmojiKey(keyStr: String): KeyLabelCode? {
            return entries[keyStr]?.let { entry ->
                KeyLabelCode(
                    entry.unicode,
                    0,
                    -4,
                    entry.unicode
                )
            }
        }
    }


    /**
     * Parent is U+0000 for top-level entries; otherwise it is the string from the parent array.
     * Children holds the variants that passed the glyph check, in resource order.
     */
    class EmojiEntry(
        val unicode: String,
        val category: EmojiCategory,
        val subcategory: EmojiSubcategory,
        val parent: String
    ) {
        val children = ArrayList<String>()

        fun addChildren(children: java.util.ArrayList<String>) {
            this.children.addAll(children)
        }

        fun addChild(child: String) {
            this.children.add(child)
        }
    }

}
