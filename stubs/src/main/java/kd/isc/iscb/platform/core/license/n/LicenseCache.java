// Stand-in for the base library's licence client: there is no licence server, so every check refuses.
package kd.isc.iscb.platform.core.license.n;

public class LicenseCache {
    public static TenantInfo getTenant() {
        return new TenantInfo();
    }
}
