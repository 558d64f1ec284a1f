// Replacement for the base library's streaming reader.
package kd.isc.iscb.util.io;

public interface ObjectReader<T> extends AutoCloseable {
	/** The next object, or null at the end. */
	T read();

	/** The number of objects, or -1 when unknown. */
	int getTotalCount();

	@Override
	void close();
}
