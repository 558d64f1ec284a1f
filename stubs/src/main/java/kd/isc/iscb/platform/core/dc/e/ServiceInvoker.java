// Stand-in for the base library's script service object ($service); scripts here only receive it.
package kd.isc.iscb.platform.core.dc.e;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;

public class ServiceInvoker {
    public ServiceInvoker(ConnectionWrapper conn, Object option) {
    }
}
