/*
 * Describes a filter step for a data flow that works on a single data model. The constructor
 * resolves that model from the cache, reads two flags and compiles the condition script, all from
 * the details map. At build time the node gets a DataFilterApplication, which receives the
 * "$connection" connector only when a connection is required. requiredConnectors declares that
 * same key so the flow settings can supply it, and input and output are the same model.
 */
package kd.isc.iscx.platform.core.res.meta.dw;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.DataFilterApplication;

public class DataFilter extends Resource implements DataHandler {
	private AbstractDataModel data_model;
	private boolean connection_required;
	private boolean refresh_ommitted_counter;
	private Script condition;

	private DataFilter(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		Map<String, Object> data_model = (Map<String, Object>) details.get("data_model");
		// The details must hold a "data_model" map with an id; a missing map makes the get call on
		// it throw a NullPointerException.
		this.data_model = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(data_model.get("id")));
		this.connection_required = D.x(details.get("connection_required"));
		this.refresh_ommitted_counter = D.x(details.get("refresh_ommitted_counter"));
		// The script is compiled once here with an empty map, and getCondition hands out this same
		// compiled instance.
		this.condition = Script.compile(D.s(details.get("script_tag")), new HashMap<String, Object>());
	}

	@Override
	public void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors,
			boolean batchMode) {
		// With no connection needed, the application is created with a null connector.
		if (!connection_required) {
			node.biz(new DataFilterApplication(null, this));
		} else {
			Connector connector = connectors.get("$connection");
			if (connector == null) {
				// A missing "$connection" connector stops the build with this resource in the
				// message, instead of failing later at run time.
				throw new IscBizException(
						String.format(
								ResManager.loadKDString(
										"数据过滤“%s”需要访问外部系统，请修改数据流设置连接器。",
										"DataFilter_3", "isc-iscx-platform-core", new Object[0]),
								this));
			}
			node.biz(new DataFilterApplication(connector, this));
		}
	}

	public Script getCondition() {
		return condition;
	}

	public boolean isRefreshOmmittedCounter() {
		return refresh_ommitted_counter;
	}

	public boolean isConnectionRequired() {
		return connection_required;
	}

	public AbstractDataModel getDataModel() {
		return data_model;
	}

	@Override
	public boolean isFiberTerminal() {
		return false;
	}

	@Override
	public List<SystemInfo> requiredConnectors() {
		// The key and this resource's scope match what build looks up, so a flow that supplies it
		// passes the check in build.
		if (connection_required)
			return Collections.singletonList(new SystemInfo("$connection", getScopeName(),
					ResManager.loadKDString("外部系统", "DataFilter_2", "isc-iscx-platform-core", new Object[0])));
		return Collections.emptyList();
	}

	@Override
	public AbstractDataModel getInput() {
		return data_model;
	}

	/**
	 * Output is the same model as input, so downstream steps see the record shape unchanged.
	 */
	@Override
	public AbstractDataModel getOutput() {
		return data_model;
	}

	public static class DataFilterParser extends ResourceType {
		public DataFilterParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new DataFilter(id, number, name, this, details);
		}
	}
}
