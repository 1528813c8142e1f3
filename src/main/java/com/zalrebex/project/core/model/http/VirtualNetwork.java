package com.zalrebex.project.core.model.http;

/**
 * A virtual network the user belongs to, as the server lists it at sign-in: its id and the name its out-calls go by.
 */
public class VirtualNetwork {
    private long networkId;
    private String callName;

    public long getNetworkId() {
        return networkId;
    }

    public String getCallName() {
        return callName;
    }
}
