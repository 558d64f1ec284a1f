/*
 * Checks how a data model builds a row's digest text: by joining the primary-key values, or by
 * filling a "digest_format" template when one is given. The helpers build STRING field maps and
 * parse a Struct model straight through its ResourceType, without storing it.
 */
package kd.isc.iscx.platform.core.res.meta.dm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscx.platform.core.res.ResourceType;

class AbstractDataModelTest {
	private static Map<String, Object> field(String name, boolean pk) {
		Map<String, Object> f = new HashMap<String, Object>();
		f.put("name", name);
		f.put("data_type", "STRING");
		f.put("is_pk", pk);
		return f;
	}

	/**
	 * Parses directly with ResourceType.get(...).parse, so no stored resource or lookup is
	 * involved. A null digestFormat means no template.
	 */
	private static AbstractDataModel parse(String digestFormat, Map<?, ?>... fields) {
		Map<String, Object> details = new HashMap<String, Object>();
		details.put("fields", Arrays.asList(fields));
		details.put("digest_format", digestFormat);
		return (AbstractDataModel) ResourceType.get("DataModel.Struct").parse(1, "m", "M", details);
	}

	private static Map<String, Object> data(Object id, Object code) {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("id", id);
		data.put("code", code);
		return data;
	}

	@Test
	void digestJoinsPrimaryKeysUnlessAFormatIsGiven() {
		// No format: the key values are joined by "|" in field order, so id 7 and code "a" give
		// "7|a".
		assertEquals("7|a", parse(null, field("id", true), field("code", true)).digest(data(7, "a")));
		// With a template the keys are not used: #{code} is replaced by "a", giving "code=a".
		assertEquals("code=a", parse("code=#{code}", field("id", true)).digest(data(7, "a")));
		// Without key fields the digest is a fixed text; an empty result gives the placeholder.
		List<AbstractDataModel> models = Arrays.asList(parse(null, field("code", false)), parse("#{code}", field("code", false)));
		assertEquals("无", models.get(0).digest(data(7, "a")));
		assertEquals("{无}", models.get(1).digest(data(7, null)));
	}
}
