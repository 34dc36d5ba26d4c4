package com.garrobex.nuanceshim;

/**
 * Stand-in for the native prediction engine's selection-list entry (see NuanceSDK): the word the
 * engine offers, the key sequence it was typed with and its index in the selection list.
 */
public class WordInfo {
    public String word;
    public String spell;
    public int selectionListIndex;
}
