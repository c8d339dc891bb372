// Stand-in for Velocity's API (com.velocitypowered:velocity-api): only what VConnect and bStats call.
package com.velocitypowered.api.util;

public final class ProxyVersion {
    private final String name;
    private final String vendor;
    private final String version;

    /**
     * Takes nulls unchecked, whereas Velocity's constructor rejects null arguments.
     */
    public ProxyVersion(String name, String vendor, String version) {
        this.name = name;
        this.vendor = vendor;
        this.version = version;
    }

    public String getName() {
        return name;
    }

    public String getVendor() {
        return vendor;
    }

    public String getVersion() {
        return version;
    }
}
