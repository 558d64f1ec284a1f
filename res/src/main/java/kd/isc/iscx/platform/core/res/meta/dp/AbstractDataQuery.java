/*
 * Base for query resources that read records from a source system into an output model. The
 * constructor resolves the input and output models by id through the cached resource lookup. It
 * also requires the configured timestamp field to exist in the output schema. build attaches a
 * DataQueryApplication bound to the "$src" connector, which is the connector requiredConnectors
 * declares. Subclasses supply invoke to run the actual query and return the result reader.
 */
package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dm.AbstractDataModel;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;
import kd.isc.iscx.platform.core.res.runtime.Connector;
import kd.isc.iscx.platform.core.res.runtime.DataHandler;
import kd.isc.iscx.platform.core.res.runtime.job.DataQueryApplication;
import kd.isc.iscx.platform.core.res.runtime.job.DataStream;

public abstract class AbstractDataQuery extends Resource implements DataHandler {

	private Field ts_field;
	private AbstractDataModel input;
	private AbstractDataModel output;

	protected AbstractDataQuery(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// The "input" and "output" details must be maps carrying an "id". The resolved resources
		// are cast to AbstractDataModel, so an id that names another kind of resource fails here
		// with a cast error.
		Map<String, Object> input = (Map<String, Object>) details.get("input");
		this.input = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(input.get("id")));
		Map<String, Object> output = (Map<String, Object>) details.get("output");
		this.output = (AbstractDataModel) CacheableObjectManager.get(Resource.class, D.l(output.get("id")));
		String ts_field = D.s(details.get("ts_field"));
		// The timestamp field is looked up in the output schema, not the input schema. If no field
		// with that name exists, construction aborts with a localized message naming both the
		// field and the model.
		if ((this.ts_field = this.output.getDataType().getField(ts_field)) == null) {
			throw new IllegalArgumentException(String.format(
					ResManager.loadKDString("要求的时间戳字段“%1$s”在数据模型“%2$s”中不存在。", "AbstractDataQuery_4", "isc-iscx-platform-core"), ts_field, this.output));
		}
	}

	@Override
	public final AbstractDataModel getInput() {
		return this.input;
	}

	@Override
	public final AbstractDataModel getOutput() {
		return this.output;
	}

	public final Field getTimestampField() {
		return this.ts_field;
	}

	/**
	 * The result holds the timestamp field plus every primary-key field of the output, with
	 * duplicates removed by the set. The names are sorted so the order is stable: a timestamp
	 * field "modified" with key "id" gives ["id", "modified"].
	 */
	public final String[] getCrcFields() {
		StructSchema schema = this.output.getDataType();
		Set<String> fields = new HashSet<String>(4);
		fields.add(this.ts_field.getName());
		for (int i = 0; i < schema.fieldCount(); i++) {
			Field f = schema.getField(i);
			if (f.isPrimaryKey()) {
				fields.add(f.getName());
			}
		}
		String[] array = fields.toArray(new String[fields.size()]);
		Arrays.sort(array);
		return array;
	}

	@Override
	public final void build(NodeBuilder node, Map<String, Object> details, Map<String, Connector> connectors, boolean batchMode) {
		// The connector map is keyed by the same "$src" name that requiredConnectors reports; if
		// that entry is missing, a null connector is passed on.
		Connector connector = connectors.get("$src");
		node.biz(new DataQueryApplication(connector, this));
	}

	@Override
	public final boolean isFiberTerminal() {
		return true;
	}

	@Override
	public final List<SystemInfo> requiredConnectors() {
		return D.asList(new SystemInfo("$src", getScopeName(), ResManager.loadKDString("来源系统", "AbstractDataQuery_3", "isc-iscx-platform-core")));
	}

	/**
	 * 调用该方法，查询来源系统数据，返回输出模型数据的集合。
	 * 
	 * @param stream
	 *            数据流
	 * @param src
	 *            来源系统连接
	 * @param params
	 *            输入给来源系统查询条件
	 * @param bufferSize
	 *            缓冲大小
	 * @return 查询结果集
	 */
	public abstract ObjectReader<? extends Map<String, Object>> invoke(DataStream stream, ConnectionWrapper src, Map<String, Object> params, int bufferSize);
}
