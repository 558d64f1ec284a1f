// Replacement for the base library's job factory (needs a public no-argument constructor).
package kd.isc.iscb.platform.core.job;

public interface JobFactory {
	Job create(String title, String param);
}
