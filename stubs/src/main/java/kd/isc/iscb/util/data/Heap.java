// Replacement for the base library's heap: pop gives the smallest element by its natural order.
package kd.isc.iscb.util.data;

import java.util.PriorityQueue;

public class Heap<T> {
	private final PriorityQueue<T> queue = new PriorityQueue<T>();

	public void push(T t) {
		queue.add(t);
	}

	public T pop() {
		return queue.poll();
	}

	public boolean isEmpty() {
		return queue.isEmpty();
	}

	public void clear() {
		queue.clear();
	}
}
