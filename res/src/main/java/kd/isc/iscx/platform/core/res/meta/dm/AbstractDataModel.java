/*
 * Base for data-model resources. The constructor builds a struct schema from the resource details
 * and sets a variable name from the id. It then compiles a digest format that turns one record
 * into a short summary. The format comes from the "digest_format" detail; when that is absent, it
 * is assembled from the schema's primary-key fields. digest applies the format to a record map and
 * returns a message string instead of throwing.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.format.Format;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Encoding;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.SystemInfo;
import kd.isc.iscx.platform.core.res.meta.dt.Field;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

public abstract class AbstractDataModel extends Resource {
	private StructSchema dataType;
	private String varName;
	private Format digest_format;

	protected AbstractDataModel(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// This must run before getDigestFormat, which reads the schema's fields to build the
		// default format; reordering these lines would hit a null dataType.
		this.dataType = new StructSchema(details);
		this.varName = Encoding.pesudoBase64(id);
		this.digest_format = getDigestFormat(details);
	}

	private Format getDigestFormat(Map<String, Object> details) {
		String digest_format = D.s(details.get("digest_format"));
		if (digest_format == null) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < dataType.fieldCount(); i++) {
				Field f = dataType.getField(i);
				if (f.isPrimaryKey()) {
					if (sb.length() > 0) {
						sb.append('|');
					}
					// Key placeholders are joined with '|', so key fields "org" and "code" give
					// "#{org}|#{code}". When there is no key field, a localized placeholder text
					// is used as the format.
					sb.append("#{").append(f.getName()).append('}');
				}
			}
			digest_format = sb.length() == 0 ? ResManager.loadKDString("无", "AbstractDataModel_0", "isc-iscx-platform-core") : sb.toString();
		}
		return Format.parse(digest_format, new HashMap<String, Object>());
	}

	public final String digest(Map<String, Object> data) {
		try {
			String s = D.s(digest_format.translate(data));
			// A null translation yields a localized placeholder text. Any Throwable is turned into
			// its cascaded message, so no exception reaches the caller.
			return s == null ? ResManager.loadKDString("{无}", "AbstractDataModel_1", "isc-iscx-platform-core") : s;
		} catch (Throwable e) {
			return StringUtil.getCascadeMessage(e);
		}
	}

	public final String getVariableName() {
		return this.varName;
	}

	public final StructSchema getDataType() {
		return this.dataType;
	}

	public final SystemInfo getSystemInfo() {
		return new SystemInfo("$src", getScopeName(), ResManager.loadKDString("来源系统", "AbstractDataModel_2", "isc-iscx-platform-core"));
	}
}
