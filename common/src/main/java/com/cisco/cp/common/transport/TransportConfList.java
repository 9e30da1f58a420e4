package com.cisco.cp.common.transport;

import java.util.Arrays;
import java.util.List;

/**
 * The configs that a transport may connect with; each transport takes the first of its protocol.
 */
public class TransportConfList {

    private final List<TransportConfigs> _transportConfigs;

    public TransportConfList(TransportConfigs... transportConfigs) {
        _transportConfigs = Arrays.asList(transportConfigs);
    }

    /**
     * The first config of that protocol, or null when there is none.
     */
    public TransportConfigs getFirstConfByProtocol(String protocol) {
        for (TransportConfigs transportConfigs : _transportConfigs) {
            if (protocol.equals(transportConfigs.getProtocol())) {
                return transportConfigs;
            }
        }
        return null;
    }
}
