package com.igaworks.v2.core;

/**
 * What is known of the install, read from storage at initialize.
 */
public class InstallInfo implements DeviceInfoListener {
    /**
     * True until the first open has been sent; uploads wait for it.
     */
    public volatile boolean firstOpen;
    public long installBeginTimestamp;
    public long referrerClickTimestamp;
    public String referrer;

    /**
     * The advertising id is checked on every run, so this is when the daily first open may go.
     */
    public void onAdvertisingIdChecked() {
        AbxController.getInstance().firstOpenReady = true;
    }
}
