package kd.isc.iscx.platform.core.res.runtime;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;

/**
 * An error at a node of a data flow, with the data the node was given (a map, or a list of maps
 * for a batch) when there is any.
 */
public class DataFlowException extends IscBizException {
	private final String nodeId;
	private final String nodeTitle;
	private final AbstractDataModel model;
	private final Object data;

	public DataFlowException(String nodeId, String nodeTitle, AbstractDataModel model, Object data, Throwable cause) {
		super(String.format(ResManager.loadKDString("节点“%s”执行失败。", "DataFlowException_0", "isc-iscx-platform-core"),
				nodeTitle), cause);
		this.nodeId = nodeId;
		this.nodeTitle = nodeTitle;
		this.model = model;
		this.data = data;
	}

	public DataFlowException(String nodeId, String nodeTitle, String message) {
		super(message);
		this.nodeId = nodeId;
		this.nodeTitle = nodeTitle;
		this.model = null;
		this.data = null;
	}

	public String getNodeId() {
		return nodeId;
	}

	public String getNodeTitle() {
		return nodeTitle;
	}

	/**
	 * The model's digest of the data; the digests of a list are joined by "; ". Null without data.
	 */
	@SuppressWarnings("unchecked")
	public String getDataDigest() {
		if (data instanceof Map) {
			return model.digest((Map<String, Object>) data);
		}
		if (data instanceof List) {
			StringBuilder sb = new StringBuilder();
			for (Map<String, Object> i : (List<Map<String, Object>>) data) {
				if (sb.length() > 0) {
					sb.append("; ");
				}
				sb.append(model.digest(i));
			}
			return sb.toString();
		}
		return null;
	}

	public String getDataJson() {
		return data == null ? null : Json.toString(data);
	}
}
