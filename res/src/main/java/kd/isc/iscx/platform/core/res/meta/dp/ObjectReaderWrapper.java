package kd.isc.iscx.platform.core.res.meta.dp;

import java.util.Map;

import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * Reads the rows of a query narrowed to its output schema. toString gives the label (the SQL or a
 * description of the source).
 */
public final class ObjectReaderWrapper implements ObjectReader<Map<String, Object>> {
	private final int total;
	private final ObjectReader<?> reader;
	private final StructSchema schema;
	private final String label;

	public ObjectReaderWrapper(int total, ObjectReader<?> reader, StructSchema schema, String label) {
		this.total = total;
		this.reader = reader;
		this.schema = schema;
		this.label = label;
	}

	@Override
	public Map<String, Object> read() {
		return schema.narrow(reader.read());
	}

	@Override
	public int getTotalCount() {
		return total;
	}

	@Override
	public void close() {
		reader.close();
	}

	@Override
	public String toString() {
		return label;
	}
}
