package com.garrobex.basl;

import java.util.regex.Pattern;

/**
 * This class filters out words and phrases that match the specified regex patterns
 */
class MessageContentFilter implements OutOfBoxContentFilter {

    // Pattern to find URLs, Myanmar script, control characters and number sequences
    private static final String REGEX_FILTER_FULL_CONTENT = "(((http|ftp|https|file|smb):(\\/\\/)?)?[\\w0-9@:%\\._\\+~#=]{1,256}\\.[a-z]{2,12}\\b([\\w0-9@:%_\\+\\.~#\\?&\\-\\/=]*))|([\u1000-\u109f]+)|([\\u0000-\\u0009\\u000b-\\u001f]+)|(\\b[\\(\\d\\-\\+\\)]*\\d[\\(\\d\\-\\+\\)]*\\b)";

    // Pattern to find matches of a likely single word password prefix, case insensitive
    private static final String REGEX_PASSWORD_SELECT = "(\\bAdgangskode\\b|\\bA\u00f0g\\b|\\bA\u00f0gangsor\u00f0\\b" +
            "|\\bContrasenya\\b|\\bContrase\u00f1a\\b|\\bContrasinal\\b|\\bFjal\u00ebkalimi\\b" +
            "|\\bGeslo\\b|\\bHas\u0142o\\b|\\bHeslo\\b|\\bJelsz\u00f3\\b|\\bKata laluan\\b" +
            "|\\bKata sandi\\b|\\bL\u00f6senord\\b|\\bL-o\\b|\\bMot de passe\\b|\\bM\u1eadt m\u00e3\\b" +
            "|\\bPalavra-passe\\b|\\bParol\\b|\\bParole\\b|\\bParol\u0103\\b|\\bParool\\b|\\bPas\\b" +
            "|\\bPasahitza\\b|\\bPasfhocal\\b|\\bPassord\\b|\\bPassword\\b|\\bPasswort\\b" +
            "|\\bP[/-]?W|\\b\\bSalasana\\b|\\bSenha\\b|\\bSlapta\u017eodis\\b" +
            "|\\bWachtwoord\\b|\\b\u015eifre\\b|\\b\u015eifr\u0259\\b|\\b\u0160ifra\\b|\\b\u041a\u0456\u043b\u0442\u0441\u04e9\u0437\\b" +
            "|\\b\u041b\u043e\u0437\\b|\\b\u041b\u043e\u0437\u0438\u043d\u043a\u0430\\b|\\b\u041f\u0410\u0420\\b|\\b\u041f\u0430\u0440\u043e\u043b\u0430\\b|\\b\u041f\u0430\u0440\u043e\u043b\u044c\\b|\\b\u0533\u0532\u054c\\b" +
            "|\\b\u0533\u0561\u0572\u057f\u0576\u0561\u0562\u0561\u057c\\b|\\b\u05e1\u05d9\u05e1\\b|\\b\u05e1\u05d9\u05e1\u05de\u05d4\\b|\\b\u0631\u0645\u0632\\b|\\b\u0643\u0644\u0645\u0629 \u0627\u0644\u0645\u0631\u0648\u0631\\b" +
            "|\\b\u067e\u0627\u0633 \u0648\u0631\u0688\\b|\\b\u10de\u10d0\u10e0\u10dd\u10da\u10d8\\b|\\b\u10de\u10e0\u10da\\b|\\b\ube44\ubc00\ubc88\ud638\\b|\\b\u039a\u03c9\u03b4\u03b9\u03ba\u03cc\u03c2 \u03c0\u03c1\u03cc\u03c3\u03b2\u03b1\u03c3\u03b7\u03c2\\b" +
            "|\\b\u03ba\u03c9\u03b4\\b|\u5bc6\u7801|\u5bc6\u78bc|\u0e23\u0e2b\u0e31\u0e2a\u0e1c\u0e48\u0e32\u0e19|\u30d1\u30b9\u30ef\u30fc\u30c9)";

    // Pattern to find matches of unwanted punctuation
    private static final String REGEX_PUNCTUATION_SELECT = "[\\p{Punct}\\+\\|&&[^=\\.\\,\\-\\(\\)\u00a3\\$'!\\\\%\\&:;\\?@]]";

    // Pattern to find matches of either the start of a block quote or a "signature" separator
    private static final String REGEX_SIGNATURE_AND_QUOTE_REGEX = "(^(\\-\\-|\\.\\.\\.\\.))|" +
            "((?i:" + "^on .*[_a-z0-9-]+(\\.[_a-z0-9-]+)*@[a-z0-9-]+(\\.[a-z0-9-]+)*(\\.[a-z]{2,4})"
            + ".* wrote"
            + ":" + "$))";

    // Matches password indicator strings
    private static final Pattern PASSWORD_PATTERN = Pattern.compile(REGEX_PASSWORD_SELECT,
            Pattern.CASE_INSENSITIVE);

    // Matches strings to filter out from the string as a whole
    private static final Pattern FULL_FILE_FILTER_PATTERN = Pattern.compile(REGEX_FILTER_FULL_CONTENT);

    // Matches strings containing unwanted punctuation
    private static final Pattern PUNCTUATION_PATTERN = Pattern.compile(REGEX_PUNCTUATION_SELECT);

    // Matches signature or block quote indicators
    private static final Pattern SIGNATURE_AND_QUOTE_PATTERN =
            Pattern.compile(REGEX_SIGNATURE_AND_QUOTE_REGEX);

    @Override
    public String filter(String input) {
        if (hasPassword(input)) {
            return EMPTY_STRING;
        }
        String filtered = filterLineByLine(input);
        return filterFullContent(filtered);
    }

    // Some strings need to be removed from the input string completely, so the string is
    // searched in its entirety using the FULL_FILE_FILTER_PATTERN pattern.
    private String filterFullContent(String stringToFilter) {
        return FULL_FILE_FILTER_PATTERN.matcher(stringToFilter).replaceAll(EMPTY_STRING);
    }

    // Search for and filter out in a line-by-line basis:
    // - Unwanted punctuation
    // - Block quotes
    // - Signature block indications
    private String filterLineByLine(String lineToFilter) {
        StringBuilder builder = new StringBuilder();
        String[] lines = lineToFilter.split(NEW_LINE);
        for (String line : lines) {
            // Matching lines indicate the beginning of a block quote. If we've encountered a block
            // quote line, abandon processing of the rest of the message
            if (SIGNATURE_AND_QUOTE_PATTERN.matcher(line).find()) {
                break;
            }

            // Drop lines that contain unwanted punctuation
            if (!hasInvalidPunctuation(line)) {
                builder.append(line).append(NEW_LINE);
            }
        }
        return builder.toString();
    }

    private boolean hasInvalidPunctuation(String stringToCheck) {
        return PUNCTUATION_PATTERN.matcher(stringToCheck).find();
    }

    private boolean hasPassword(String stringToCheck) {
        return PASSWORD_PATTERN.matcher(stringToCheck).find();
    }
}
