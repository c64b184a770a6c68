package com.igaworks.v2.core;

public interface DeviceInfoListener {
    /**
     * Called each time DeviceInfo has read the advertising id.
     */
    void onAdvertisingIdChecked();
}
