// Replacement for the base library's reader over a collection.
package kd.isc.iscb.util.io;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;

public class ListAsReader<T> implements ObjectReader<T> {
	private final int total;
	private Iterator<? extends T> it;

	public ListAsReader(Collection<? extends T> c) {
		this.total = c.size();
		this.it = c.iterator();
	}

	@Override
	public T read() {
		return it.hasNext() ? it.next() : null;
	}

	@Override
	public int getTotalCount() {
		return total;
	}

	@Override
	public void close() {
		it = Collections.emptyIterator();
	}
}
