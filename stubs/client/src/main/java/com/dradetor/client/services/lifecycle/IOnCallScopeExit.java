/*
 * Stand-in for the host's call-scope exit service: runs when a call scope ends.
 */
package com.dradetor.client.services.lifecycle;

/** Loaded through ServiceLoader by CallScoper.exit, while the call's values are still visible. */
public interface IOnCallScopeExit<J extends IOnCallScopeExit<J>> {
    /** Ends what this service keeps for the exiting call. */
    void onScopeExit();
}
