/*
 * Tests ResourceEditorUtil against stored records. One test creates, updates and extends a script
 * mapping and checks the main, extension and runtime views of it. The others check that a number
 * is unique per scope and type, and that a catalog's type decides the scope or refuses the
 * resource. Fixture helpers save records and build model details.
 */
package kd.isc.iscx.formplugin.res;

import static kd.isc.iscx.platform.core.res.Fixture.COMMON_ROOT;
import static kd.isc.iscx.platform.core.res.Fixture.MODULE_ROOT;
import static kd.isc.iscx.platform.core.res.Fixture.SOLUTION_ROOT;
import static kd.isc.iscx.platform.core.res.Fixture.field;
import static kd.isc.iscx.platform.core.res.Fixture.map;
import static kd.isc.iscx.platform.core.res.Fixture.model;
import static kd.isc.iscx.platform.core.res.Fixture.ref;
import static kd.isc.iscx.platform.core.res.Fixture.resource;
import static kd.isc.iscx.platform.core.res.Fixture.save;
import static kd.isc.iscx.platform.core.res.Fixture.unique;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscx.platform.core.res.ResourceUtil;
import kd.isc.iscx.platform.core.res.meta.map.ScriptMapping;

class ResourceEditorUtilTest {
	/**
	 * These are placeholder details for resources whose content these tests never check.
	 */
	private static final Map<String, Object> DETAILS = map("x", 1);

	private static DynamicObject catalog(long id) {
		return BusinessDataServiceHelper.loadSingle(id, "iscx_catalog");
	}

	/**
	 * Creates a catalog of the given type under the parent, with a unique number.
	 */
	private static long catalog(String type, long parent) {
		return save("iscx_catalog", "number", unique("cat"), "name", "C", "type", type, "parent", parent);
	}

	private static DynamicObject load(long id, String entity) {
		return BusinessDataServiceHelper.loadSingle(id, entity);
	}

	/**
	 * Collects the ids in the res_depends entry as a set, so the checks ignore row order.
	 */
	private static Set<Object> depends(DynamicObject res) {
		Set<Object> ids = new HashSet<Object>();
		for (DynamicObject row : res.getDynamicObjectCollection("res_depends")) {
			ids.add(row.get("fbasedataid_id"));
		}
		return ids;
	}

	private static long create(String type, String number, long catalog) {
		// Every resource made here has name "N", no remark and the placeholder details.
		return ResourceEditorUtil.createResource(type, number, "N", null, catalog(catalog), DETAILS);
	}

	@Test
	void createsUpdatesAndExtendsAResource() {
		long in = resource("DataModel.Struct", unique("in"), model(field("a", "STRING", true)));
		long out = resource("DataModel.Struct", unique("out"), model(field("a", "STRING", true)));
		// out2 adds a field b, so the update below can swap the output model for a different one.
		long out2 = resource("DataModel.Struct", unique("out"), model(field("a", "STRING", true), field("b", "INT", false)));
		// "depends" is given empty, yet the stored dependencies end up as the input and output
		// models, taken from the two refs.
		Map<String, Object> details = map("input", ref(in), "output", ref(out), "default_script_tag", "tar.a = src.a",
				"depends", new ArrayList<Object>(), "x", map("a", 1, "b", 2));
		String number = unique("sm");
		long id = ResourceEditorUtil.createResource("DataMapping.ScriptMapping", number, "N", "R", catalog(COMMON_ROOT), details);

		DynamicObject res = load(id, "iscx_resource");
		// A resource in the common root catalog has that root as its scope. It starts at version
		// 1, records both models, is valid, and belongs to the "default" tenant.
		assertEquals(Arrays.asList("DataMapping.ScriptMapping", COMMON_ROOT, 1, in, out, true, "default"),
				Arrays.asList(res.get("type.number"), res.get("scope_id"), res.get("version"), res.get("input_data_model"),
						res.get("output_data_model"), res.get("is_valid"), res.get("dev_tenant")));
		assertEquals(new HashSet<Object>(Arrays.asList(in, out)), depends(res));

		details.put("output", ref(out2));
		// The update raises the version to 2 and rewrites the output model and the dependencies
		// from the new ref.
		ResourceEditorUtil.updateResource(res, number, "N2", "R", catalog(COMMON_ROOT), details);
		res = load(id, "iscx_resource");
		assertEquals(Arrays.asList("N2", 2, in, out2), Arrays.asList(res.get("name"), res.get("version"),
				res.get("input_data_model"), res.get("output_data_model")));
		assertEquals(new HashSet<Object>(Arrays.asList(in, out2)), depends(res));

		// The extension copies the details, adds ext_script_tag and drops b from x.
		Map<String, Object> extended = new LinkedHashMap<String, Object>(details);
		extended.put("ext_script_tag", "tar.b = 2");
		extended.put("x", map("a", 1));
		// Tenant t2 becomes current so that the change is stored as another tenant's extension.
		// The finally block resets the context for later tests.
		RequestContext.set(new RequestContext("t2", 2));
		try {
			ResourceEditorUtil.extendsResource(load(id, "iscx_resource_ext"), extended, details);
		} finally {
			RequestContext.set(null);
		}
		DynamicObject rtm = load(id, "iscx_resource_rtm");
		// Only the differences are stored: the new ext_script_tag, and b under x as null because
		// the extension dropped it. x.a, equal in both, is left out.
		assertEquals(map("ext_script_tag", "tar.b = 2", "x", map("b", null)), Json.toObject(rtm.getString("extensions_tag")));
		assertEquals(Arrays.asList("t2", true, 2), Arrays.asList(rtm.get("ext_tenant"), rtm.get("is_extended"), rtm.get("version")));
		// Merging the runtime details with the extensions gives back the extended map. The JSON
		// round trip puts it in the same form as the merged result.
		assertEquals(Json.toObject(Json.toString(extended)), ResourceUtil.getMergedDetails(rtm));
		// The parsed resource runs the extension after its own script.
		Map<String, Object> tar = map();
		((ScriptMapping) ResourceUtil.getResource(id)).getScript().eval(map("src", map("a", "v"), "tar", tar));
		// "a" comes from the resource's own script and "b" = 2 from the extension.
		assertEquals(map("a", "v", "b", 2), tar);
	}

	@Test
	void aNumberIsUniquePerScopeAndType() {
		String number = unique("u");
		long first = create("DataWeaver.DataFilter", number, COMMON_ROOT);
		// The same type and number in the same scope is refused.
		assertThrows(KDBizException.class, () -> create("DataWeaver.DataFilter", number, COMMON_ROOT));
		// The same number is accepted for another type, and in another scope.
		create("DataMapping.FieldMapping", number, COMMON_ROOT);
		create("DataWeaver.DataFilter", number, SOLUTION_ROOT);

		long other = create("DataWeaver.DataFilter", unique("u"), COMMON_ROOT);
		// Renaming another resource to a taken number is refused, while the resource that owns the
		// number may keep it.
		assertThrows(KDBizException.class, () -> ResourceEditorUtil.updateResource(load(other, "iscx_resource"), number,
				"N", null, catalog(COMMON_ROOT), DETAILS));
		ResourceEditorUtil.updateResource(load(first, "iscx_resource"), number, "N", null, catalog(COMMON_ROOT), DETAILS);
	}

	@Test
	void eachCatalogTypeGivesItsScopeAndOthersAreRefused() {
		long parent = catalog("Module", MODULE_ROOT);
		long moduleA = catalog("Module", parent), moduleB = catalog("Module", parent);
		String number = unique("sc");
		// A module's scope is its parent module, not the module itself.
		assertEquals(parent, load(create("DataWeaver.DataFilter", number, moduleA), "iscx_resource").get("scope_id"));
		// Modules under one parent share one number space.
		assertThrows(KDBizException.class, () -> create("DataWeaver.DataFilter", number, moduleB));
		// The solution root is its own scope, so the number used under the module parent is free
		// there.
		assertEquals(SOLUTION_ROOT, load(create("DataWeaver.DataFilter", number, SOLUTION_ROOT), "iscx_resource").get("scope_id"));

		// The module root itself cannot hold a resource (IscBizException), and a Folder catalog is
		// refused with KDBizException.
		assertThrows(IscBizException.class, () -> create("DataWeaver.DataFilter", unique("sc"), MODULE_ROOT));
		assertThrows(KDBizException.class, () -> create("DataWeaver.DataFilter", unique("sc"), catalog("Folder", COMMON_ROOT)));
	}
}
