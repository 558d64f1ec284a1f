/*
 * Holds a work area's pending tasks: StreamTask instances go into a heap, all other tasks onto a
 * stack, and a set records membership. The set makes a second enqueue of a queued task throw, and
 * it supplies size and emptiness. dequeue takes from the stack newest first and only then from the
 * heap, so enqueuing A, B and stream task S yields B, A, S.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.data.Heap;
import kd.isc.iscx.platform.core.res.runtime.job.task.StreamTask;

class DataTaskQueue {

	private ArrayList<DataTask> stack = new ArrayList<>();
	private Heap<StreamTask> heap = new Heap<>();
	private Set<DataTask> set = new HashSet<>();

	boolean isEmpty() {
		return set.isEmpty();
	}

	void clear() {
		stack.clear();
		heap.clear();
		set.clear();
	}

	int size() {
		return set.size();
	}

	void enqueue(DataTask t) {
		if (set.add(t)) {
			if (t instanceof StreamTask) {
				heap.push((StreamTask) t);
			} else {
				stack.add(t);
			}
		} else {
			String message = String.format(ResManager.loadKDString("任务（%s）被重复入队。", "DataTaskQueue_2",
					"isc-iscx-platform-core"), t.getClass().getSimpleName());
			throw new UnsupportedOperationException(message);
		}
	}

	DataTask dequeue() {
		DataTask t = innerDequeue();
		if (t != null) {
			set.remove(t);
		}
		return t;
	}

	private DataTask innerDequeue() {
		if (!stack.isEmpty()) {
			return stack.remove(stack.size() - 1);
		}
		if (!heap.isEmpty()) {
			return heap.pop();
		}
		return null;
	}

}
