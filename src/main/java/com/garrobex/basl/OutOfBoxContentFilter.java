/*
 * Contract for string filters, with shared empty and line-separator constants.
 */
package com.garrobex.basl;

interface OutOfBoxContentFilter {

    String EMPTY_STRING = "";
    String NEW_LINE = System.lineSeparator();

    String filter(String stringToFilter);

}
