// Stand-in for the MSA device-id service (not served): what the service found.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    boolean isSupported();

    String getOAID();
}
