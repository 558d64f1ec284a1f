/*
 * Keeps the lifecycle state of a data stream in its table row, using conditional SQL updates so
 * the database decides each transition. setRunning claims a stream and bumps its execute count.
 * refresh rewrites the row only while it is still running, and update writes unconditionally. Both
 * bind the work area's state, the context digest, the context JSON and the host through save.
 */
package kd.isc.iscx.platform.core.res.runtime.job;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;

import kd.bos.db.tx.TX;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public enum DataStreamState {
	/** created */
	C,
	/** running */
	R,
	/** failed */
	F,
	/** success */
	S, X, A, U;

	/**
	 * C -> R, F -> R, A -> R
	 * 
	 * @param id
	 * @return true if the stream was switched to running
	 */
	static boolean setRunning(long id) {
		String sql = "UPDATE t_iscx_datax_stream SET fstate='R',fexecute_count =fexecute_count+1, fstart_time=? WHERE fid=? AND fstate IN('C','F','A')";
		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int affected = DbUtil.executeUpdate(cn, sql, D.asList(now, id), D.asList(Types.TIMESTAMP, Types.BIGINT));
			// Exactly one row changes only if the stream was in C, F or A, so two concurrent
			// starters cannot both claim it.
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
		}
	}

	/**
	 * Writes the current state and context of the stream, whatever its stored state.
	 * 
	 * @param stream
	 */
	public static void update(DataStream stream) {
		String sql = "UPDATE t_iscx_datax_stream SET fstate=?,fmodifytime=?,fcontext=?,fcontext_tag=?, fhost = ? WHERE fid=?";
		save(stream, sql);
	}

	public static boolean refresh(DataStream stream) {
		// The extra fstate = 'R' condition makes this a no-op that returns false once the row has
		// left the running state.
		String sql = "UPDATE t_iscx_datax_stream SET fstate=?,fmodifytime=?,fcontext=?,fcontext_tag=?, fhost = ? WHERE fid=? AND fstate = 'R'";
		return save(stream, sql);
	}

	private static boolean save(DataStream stream, String sql) {
		long id = stream.getId();
		DataStreamState state = stream.getWorkArea().getDataStreamState();
		String contextDigest = stream.getContextDigest();
		String contextTag = stream.getWorkArea().generateContextJson();
		// The server id is cut to 50 characters to fit the host column.
		String host = StringUtil.trim(NetUtil.getServerId(), 50);

		Connection cn = TX.getConnection("ISCB", false);
		try {
			Timestamp now = new Timestamp(System.currentTimeMillis());
			int affected = DbUtil.executeUpdate(cn, sql,
					D.asList(state.name(), now, contextDigest, contextTag, host, id),
					D.asList(Types.VARCHAR, Types.TIMESTAMP, Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.BIGINT));
			return affected == 1;
		} finally {
			DbUtil.close(cn, true);
			// This sits in finally, so every save of a failed state counts, including refresh,
			// even when no row matched or the update threw.
			if (state == DataStreamState.F) {
				IscRuntimeInfo.get().incDataFlowExecuteFailedCount();
			}
		}
	}
}
