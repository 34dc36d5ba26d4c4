package com.garrobex.nuanceshim;

/**
 * Stand-in for the native prediction engine's key record (see NuanceSDK): one key of the layout
 * the engine was told about, its bounds, its centre and its code.
 */
public class KeyInfo {
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int x;
    public int y;
    public int keyCode;
}
