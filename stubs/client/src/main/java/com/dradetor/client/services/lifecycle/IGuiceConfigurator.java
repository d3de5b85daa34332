/*
 * Stand-in for the host's configurator service: widens the scan configuration before the scan.
 */
package com.dradetor.client.services.lifecycle;

import com.dradetor.client.services.IGuiceConfig;

/** Loaded through ServiceLoader; runs in ascending sort order on the host's one config. */
public interface IGuiceConfigurator<J extends IGuiceConfigurator<J>> {
    /** Changes {@code config} and returns the config to go on with. */
    IGuiceConfig<?> configure(IGuiceConfig<?> config);

    /** Position among the configurators, ascending. */
    default Integer sortOrder() {
        return 100;
    }
}
