/*
 * Static helpers that recognise image URLs by file extension and add an https scheme to strings
 * that java.net.URL rejects.
 */
package com.garrobex.inputmethod.keyboard.inputboard;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UrlUtils {

    /**
     * Matches a string with no whitespace that ends in .jpg, .png, .gif or .bmp in any letter
     * case, for example photo.PNG.
     */
    private static final Pattern IMAGE_URL_PATTERN = Pattern.compile("([^\\s]+(\\.(?i)(jpg|png|gif|bmp))$)");

    public static boolean isImageUrl(String url) {
        Matcher matcher = IMAGE_URL_PATTERN.matcher(url);
        return matcher.matches();
    }

    public static String withHttpsScheme(String url) {
        return !isValidUrl(url) ? "https://" + url : url;
    }

    private static boolean isValidUrl(String url) {
        try {
            new URL(url);
        } catch (MalformedURLException e) {
            return false;
        }
        return true;
    }
}
