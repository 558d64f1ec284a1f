// Stand-in for a script context object of the base library; scripts here only receive it.
package kd.isc.iscb.platform.core.apic;

public class InvokeAPI {
}
