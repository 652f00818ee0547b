// Stand-in for the MSA device-id service (not served): how the service answers.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
