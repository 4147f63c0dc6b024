/*
 * Connection and sign-in stages, from no server through connected to signed in; CONNECTING and
 * SIGNING_IN also cover the reverse steps.
 */
package com.ixveza.teosemployee;

public enum TeosState {
    DISCONNECTED,   // Currently not connected with a TEOS server.
    CONNECTING,     // Connecting / Disconnecting to the TEOS server.
    CONNECTED,      // Connected to the TEOS server but not logged in.
    SIGNING_IN,     // Signing in / out to a TEOS account
    SIGNED_IN       // Logged in to a TEOS account
}
