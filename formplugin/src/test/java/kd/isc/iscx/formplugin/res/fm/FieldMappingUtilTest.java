/*
 * Tests that FieldMappingUtil writes one mapping row per target field path and pairs it with the
 * source field on the same path where one fits. It then checks that toList turns those rows back
 * into maps. Three DataModel.Struct models are saved through Fixture: a referenced org model, a
 * source and a target. The mapping form's entry collection is filled by addEntry starting at seq
 * 3, and the rows are read back column by column.
 */
package kd.isc.iscx.formplugin.res.fm;

import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.FormView;

class FieldMappingUtilTest {
	/**
	 * Builds a field through Fixture.field with false as its third argument, then merges the extra
	 * key/value pairs into it. For example, field("id", "LONG", "is_pk", true) yields a field that
	 * also carries is_pk=true.
	 */
	private static Map<String, Object> field(String name, String type, Object... extra) {
		Map<String, Object> f = kd.isc.iscx.platform.core.res.Fixture.field(name, type, false);
		f.putAll(map(extra));
		return f;
	}

	@Test
	void rowsPairTargetsWithSourcesAndListBack() {
		long org = resource("DataModel.Struct", unique("org"), model(field("number", "STRING")));
		// The source has a key id, a REF to org, lines flagged is_list, and an addr STRUCT holding
		// only city.
		long src = resource("DataModel.Struct", unique("src"), model(field("id", "LONG", "is_pk", true),
				field("org", "REF", "ref", map("id", org)), field("lines", "STRING", "is_list", true),
				field("addr", "STRUCT", "fields", Arrays.asList(field("city", "STRING")))));
		// The target differs on purpose: its lines is not a list, extra exists only here, and addr
		// also has zip.
		long tar = resource("DataModel.Struct", unique("tar"), model(field("id", "LONG", "is_pk", true),
				field("org", "REF", "ref", map("id", org)), field("lines", "STRING"), field("extra", "INT"),
				field("addr", "STRUCT", "fields", Arrays.asList(field("city", "STRING"), field("zip", "STRING")))));
		DynamicObjectCollection rows = FormView.open("iscx_res_datamapping_fieldmapping", map(), OperationStatus.ADDNEW)
				.getEntryEntity("mapping_entries");
		// Five rows are written with seq 3 to 7, so the returned next seq is 8; the key field id
		// gets no row.
		int next = FieldMappingUtil.addEntry(rows, FieldMappingUtil.getPropModelMappingItemList(src, tar), 3, tar);
		assertEquals(8, next);
		List<List<Object>> got = new ArrayList<List<Object>>();
		for (DynamicObject row : rows) {
			got.add(Arrays.asList(row.get("seq"), row.get("tar_column"), row.get("tar_desc"), row.get("src_column"), row.get("src_desc")));
		}
		// A REF is expanded into the referenced model's fields (org.number), and a STRUCT into
		// dotted paths. A list source field is not paired with the non-list target lines.
		// Target-only fields such as extra and addr.zip leave src_column and src_desc null.
		assertEquals(Arrays.asList(Arrays.asList(3, "org.number", "org_label", "org.number", "org_label"),
				Arrays.asList(4, "lines", "lines_label", null, null), Arrays.asList(5, "extra", "extra_label", null, null),
				Arrays.asList(6, "addr.city", "city_label", "addr.city", "city_label"),
				Arrays.asList(7, "addr.zip", "zip_label", null, null)).toString(), got.toString());

		// A value-convert rule on the first row and a fixed value on the second, so that toList
		// has both kinds of cell to convert.
		rows.get(0).set("vc_rule", org);
		rows.get(1).set("fixed_value", "x");
		List<Map<String, Object>> list = FieldMappingUtil.toList(rows);
		assertEquals(5, list.size());
		Map<?, ?> rule = (Map<?, ?>) list.get(0).get("vc_rule");
		// A vc_rule id comes out as a reference map ($ref true, type iscx_resource, the id); a row
		// without a rule keeps null there.
		assertEquals(Arrays.asList(true, "iscx_resource", org), Arrays.asList(rule.get("$ref"), rule.get("type"), rule.get("id")));
		assertEquals(Arrays.asList(rows.get(1).get("id"), "lines", "x", null), Arrays.asList(list.get(1).get("id"),
				list.get(1).get("tar_column"), list.get(1).get("fixed_value"), list.get(1).get("vc_rule")));
	}
}
