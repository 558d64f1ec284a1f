/*
 * Drives WorkArea directly on a DataStream built from a saved stream, as DataStreamJob would build
 * it, but without running the job. The tests check how task outcomes roll up into the stream
 * state, how a full area blocks the stream task until a fiber ends, and how duplicate enqueues are
 * refused. stream() must run before fiber(), which reads the source model from the Streams it
 * keeps.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import static kd.isc.iscx.platform.core.res.Fixture.map;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.job.DataTask.State;
import kd.isc.iscx.platform.core.res.runtime.job.task.FiberTask;

class WorkAreaTest {
	/**
	 * Set by stream() and read by fiber() for the source model.
	 */
	private Streams s;

	/** A stream of a manual flow as its job builds it: its work area holds the stream task that reads the event. */
	private DataStream stream(Object... settings) throws Exception {
		s = new Streams(20);
		long id = s.stream(s.manualFlow("true", settings), map("min_amount", 0));
		// The job is only constructed and passed in; it is never run.
		return new DataStream(Streams.load(id), new DataStreamJob(id, "n", 0, false));
	}

	private FiberTask fiber(DataStream stream) {
		// A fiber on node "ev" over a row with id 1 of the source model.
		return new FiberTask(stream, "ev", (AbstractDataModel) ResourceUtil.getResource(s.srcModel), map("id", 1L));
	}

	private static void end(WorkArea area, DataTask task, State state) {
		// The task is put in its end state before it is released, so the area sees that outcome.
		task.setState(state);
		area.release(task);
	}

	@Test
	void runningWinsOverTerminatedOverFailedOverSuccess() throws Exception {
		WorkArea area = stream().getWorkArea();
		assertEquals(DataStreamState.U, area.getDataStreamState()); // a task left
		area.setRunning();
		assertEquals(DataStreamState.R, area.getDataStreamState());
		// The area's only task is the stream read; its failure turns the stream state to F.
		end(area, area.dequeue(), State.Failed);
		assertEquals(DataStreamState.F, area.getDataStreamState());
		area.setRunning();
		assertEquals(DataStreamState.R, area.getDataStreamState());
		// Running wins over failed, and terminate then wins over running.
		area.terminate();
		assertEquals(DataStreamState.X, area.getDataStreamState());

		area = stream().getWorkArea();
		// A fresh area whose only task succeeds reports S.
		end(area, area.dequeue(), State.Success);
		assertEquals(DataStreamState.S, area.getDataStreamState());
	}

	@Test
	void aFullWorkAreaBlocksTheStreamTaskUntilAFiberEnds() throws Exception {
		DataStream stream = stream("work_area_size", 2);
		WorkArea area = stream.getWorkArea();
		area.setRunning(); // the calling thread is the one worker allowed
		FiberTask fiber = fiber(stream);
		// With the stream task plus this fiber, a work area of 2 is full.
		area.enqueue(fiber);
		assertTrue(stream.isWorkAreaFull());
		assertSame(fiber, area.dequeue()); // fibers go first
		DataTask read = area.dequeue();
		// Running the read task while the area is full leaves it Blocked after release.
		read.run();
		area.release(read);
		assertEquals(State.Blocked, read.getState());
		// Nothing is ready: the fiber has already been taken and the read is blocked.
		assertNull(area.dequeue());
		// Ending the fiber frees a place and makes the read Ready again.
		end(area, fiber, State.Success);
		assertEquals(State.Ready, read.getState());
		assertSame(read, area.dequeue());
	}

	@Test
	void aTaskIsEnqueuedOnce() throws Exception {
		DataStream stream = stream();
		WorkArea area = stream.getWorkArea();
		FiberTask fiber = fiber(stream);
		area.enqueue(fiber);
		// The area refuses a second task with the same id.
		assertTrue(assertThrows(IllegalArgumentException.class, () -> area.enqueue(fiber)).getMessage()
				.startsWith("任务ID重复，ID是：" + fiber.getId()));
		// A bare queue refuses the same task object with a different exception, and its size stays
		// 1.
		DataTaskQueue queue = new DataTaskQueue();
		queue.enqueue(fiber);
		assertEquals("任务（FiberTask）被重复入队。",
				assertThrows(UnsupportedOperationException.class, () -> queue.enqueue(fiber)).getMessage());
		assertEquals(1, queue.size());
		// once terminated, the area takes no more tasks
		area.terminate();
		// A new fiber enqueued after terminate leaves the count at 0.
		area.enqueue(fiber(stream));
		assertEquals(0, area.dataJobsCount());
	}
}
