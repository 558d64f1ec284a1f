// Stand-in for the base library's tenant licence info: nothing is licensed.
package kd.isc.iscb.platform.core.license.n;

public class TenantInfo {
    public boolean isLicenseValid() {
        return false;
    }

    public boolean iscxEnabled() {
        return false;
    }
}
