/*
 * Attribute keys under which events carry commands, euid and argument details.
 */
package com.garrobex.ddt.uapi;

interface DiagnosticsConstants {
    public static final String COMMAND = "cmds";
    public static final String EUID = "euid";
    public static final String DETAILS = "details";
}
