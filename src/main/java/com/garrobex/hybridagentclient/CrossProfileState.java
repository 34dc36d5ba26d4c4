/*
 * Three-valued reachability of a profile, with UNKNOWN apart from the two definite answers.
 */
package com.garrobex.hybridagentclient;

/**
 * Whether the Hybrid Agent lets this app reach a profile. Sent by the agent as a Serializable.
 */
public enum CrossProfileState {
    UNKNOWN, ENABLED, DISABLED
}
