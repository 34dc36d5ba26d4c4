/*
 * Lists the emoji subcategories, each identified by a text label, and maps a label back to its
 * constant. A static block fills a LinkedHashMap from label to constant in declaration order. Both
 * fromLabel entry points read that map. Lookups need the exact, case-sensitive label. An unknown
 * label returns null.
 */
package com.garrobex.inputmethod.keyboard.emoji;

import java.util.LinkedHashMap;
import java.util.Map;

public enum EmojiSubcategory {
    FACE_POSITIVE("face-positive"),

    FACE_NEUTRAL("face-neutral"),

    FACE_NEGATIVE("face-negative"),

    FACE_SICK("face-sick"),

    FACE_ROLE("face-role"),

    FACE_FANTASY("face-fantasy"),

    CAT_FACE("cat-face"),

    MONKEY_FACE("monkey-face"),

    PERSON("person"),

    PERSON_ROLE("person-role"),

    PERSON_FANTASY("person-fantasy"),

    PERSON_GESTURE("person-gesture"),

    PERSON_ACTIVITY("person-activity"),

    PERSON_SPORT("person-sport"),

    FAMILY("family"),

    BODY("body"),

    EMOTION("emotion"),

    CLOTHING("clothing"),

    ANIMAL_MAMMAL("animal-mammal"),

    ANIMAL_BIRD("animal-bird"),

    ANIMAL_AMPHIBIAN("animal-amphibian"),

    ANIMAL_REPTILE("animal-reptile"),

    ANIMAL_MARINE("animal-marine"),

    ANIMAL_BUG("animal-bug"),

    PLANT_FLOWER("plant-flower"),

    PLANT_OTHER("plant-other"),

    FOOD_FRUIT("food-fruit"),

    FOOD_VEGETABLE("food-vegetable"),

    FOOD_PREPARED("food-prepared"),

    FOOD_ASIAN("food-asian"),

    FOOD_SWEET("food-sweet"),

    DRINK("drink"),

    DISHWARE("dishware"),

    PLACE_MAP("place-map"),

    PLACE_GEOGRAPHIC("place-geographic"),

    PLACE_BUILDING("place-building"),

    PLACE_RELIGIOUS("place-religious"),

    PLACE_OTHER("place-other"),

    TRANSPORT_GROUND("transport-ground"),

    TRANSPORT_WATER("transport-water"),

    TRANSPORT_AIR("transport-air"),

    HOTEL("hotel"),

    TIME("time"),

    /**
     * Unlike most labels, this one uses spaces rather than hyphens, so "sky-weather" finds
     * nothing.
     */
    SKY_WEATHER("sky and weather"),

    EVENT("event"),

    AWARD_MEDAL("award-medal"),

    SPORT("sport"),

    GAME("game"),

    SOUND("sound"),

    MUSIC("music"),

    MUSICAL_INSTRUMENT("musical-instrument"),

    PHONE("phone"),

    COMPUTER("computer"),

    /**
     * This label is capitalised and spaced, so a lowercase or hyphenated form does not match.
     */
    LIGHT_VIDEO("Light and Video"),

    BOOK_PAPER("book-paper"),

    MONEY("money"),

    MAIL("mail"),

    WRITING("writing"),

    OFFICE("office"),

    LOCK("lock"),

    TOOL("tool"),

    MEDICAL("medical"),

    OTHER_OBJECT("other-object"),

    TRANSPORT_SIGN("transport-sign"),

    WARNING("warning"),

    ARROW("arrow"),

    RELIGION("religion"),

    ZODIAC("zodiac"),

    AV_SYMBOL("av-symbol"),

    OTHER_SYMBOL("other-symbol"),

    KEYCAP("keycap"),

    ALPHANUM("alphanum"),

    GEOMETRIC("geometric"),

    FLAG("flag"),

    COUNTRY_FLAG("country-flag"),

    SUBDIVISION_FLAG("subdivision-flag"),

    /**
     * The plural, capitalised label is what fromLabel expects for this constant.
     */
    EMOTICON("Emoticons");

    public static final Companion Companion = new Companion();

    /** Companion.fromLabel for Kotlin callers, which cannot reach it through the field. */
    public static EmojiSubcategory fromLabel(String label) {
        return Companion.fromLabel(label);
    }
    /**
     * If two constants shared a label, the later one would replace the earlier value while keeping
     * the earlier position.
     */
    private static final Map<String, EmojiSubcategory> subcategoryMap;

    static {
        EmojiSubcategory[] enumValues = values();
        Map<String, EmojiSubcategory> map = new LinkedHashMap<>();
        for (EmojiSubcategory subcategory : enumValues) {
            map.put(subcategory.label, subcategory);
        }
        subcategoryMap = map;
    }

    private final String label;

    EmojiSubcategory(String label) {
        this.label = label;
    }

    public static final class Companion {
        private Companion() {}

        /**
         * Returns the shared map itself, so iterating it follows declaration order.
         */
        public final Map<String, EmojiSubcategory> getMap() {
            return subcategoryMap;
        }

        public final EmojiSubcategory fromLabel(String subcategory) {
            // A null or unknown label finds no entry and returns null.
            return getMap().get(subcategory);
        }
    }

}
