/*
 * Callback pair reporting when the agent binding becomes usable and when it is lost.
 */
package com.garrobex.hybridagentclient;

/**
 * Told when the binding to the Hybrid Agent comes up or goes down.
 */
public interface ConnectionListener {
    void onConnected();

    void onDisconnected();
}
