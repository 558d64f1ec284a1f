/*
 * Drives the guide screens through the FormView test host. A guide list creates a guide, and edits
 * it, by answering the iscx_guide_step child form it opens. With two rows selected, editing is
 * refused. The dc_2_df operation opens the conversion form. A resource list opened for the
 * DataWeaver.DataFlow menu type shows a guide button, and the guide it answers is saved. The
 * conversion form refuses a trigger that pushes to MQ and a data copy that has relation mappings,
 * but accepts a plain DB one.
 */
package kd.isc.iscx.formplugin.res.guide;

import static kd.isc.iscx.platform.core.res.Fixture.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.ShowType;
import kd.bos.host.FormView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.misc.Json;

class GuideScreensTest {
	/**
	 * Opens a list form whose custom params carry the given map, such as the menu type used by the
	 * resource list.
	 */
	static FormView list(String formId, Map<String, Object> params) {
		ListShowParameter p = new ListShowParameter();
		p.setFormId(formId);
		p.setCustomParams(params);
		return FormView.open(p);
	}

	/**
	 * Reads a guide back by its unique number, with the fields the assertions use.
	 */
	static DynamicObject guide(String number) {
		return BusinessDataServiceHelper.loadSingle("iscx_guide_resource", "id,number,guide_type,guidedata_tag,createtime",
				new QFilter[] { new QFilter("number", "=", number) });
	}

	/** The guide step form the last operation opened, closed with this guide data. */
	static FormView answer(FormView list, String callBack, Map<String, Object> data) {
		// Takes the newest child, so this must be called right after the operation that opened the
		// step form. Closing the step with data is what runs the list's close callback, named by
		// callBack, which saves or updates the guide.
		FormView step = list.getChildren().get(list.getChildren().size() - 1);
		assertEquals("iscx_guide_step", step.getFormShowParameter().getFormId());
		assertEquals(callBack, step.getFormShowParameter().getCloseCallBack());
		assertEquals(ShowType.MainNewTabPage, step.getFormShowParameter().getOpenStyle().getShowType());
		step.closeWith(data);
		return step;
	}

	@Test
	void guideListCreatesAndEditsGuidesAndOpensTheConversion() {
		FormView list = list("iscx_guide_resource", map());
		String number = unique("g");
		list.invokeOperation("new_guide");
		// The step value is stored inside guidedata_tag and reads back from JSON as 1L.
		answer(list, "save_guide", map("number", number, "name", "orders", "guide_type", "metadata", "step", 1));
		DynamicObject saved = guide(number);
		assertEquals("metadata", saved.getString("guide_type"));
		assertNotNull(saved.get("createtime"));
		assertEquals(1L, ((Map<?, ?>) Json.toObject(saved.getString("guidedata_tag"))).get("step"));

		list.selectRows(saved.getPkValue());
		list.invokeOperation("edit_guide");
		// Index 1 because the step form opened by new_guide is still child 0; children accumulate
		// in the order they were opened.
		FormView step = list.getChildren().get(1);
		assertEquals(saved.getPkValue(), step.getFormShowParameter().getCustomParams().get("iscx_guide_id"));
		// Reuses the step's own params as the answer, so the iscx_guide_id put there by edit_guide
		// goes back to update_guide.
		Map<String, Object> data = step.getFormShowParameter().getCustomParams();
		data.put("step", 2);
		answer(list, "update_guide", data);
		assertEquals(2L, ((Map<?, ?>) Json.toObject(guide(number).getString("guidedata_tag"))).get("step"));

		String other = unique("g");
		// A second guide is saved directly, only so that two rows can be selected; edit_guide then
		// adds its first notification instead of a form.
		GuideUtil.saveDataFlowGuideInfo(map("number", other, "guide_type", "metadata"));
		list.selectRows(saved.getPkValue(), guide(other).getPkValue());
		list.invokeOperation("edit_guide");
		assertEquals("tip: 只能选择一条数据。", list.getNotifications().get(0).toString());

		// The conversion form becomes the third child, after the two step forms.
		list.invokeOperation("dc_2_df");
		assertEquals("iscx_dc_to_data_stream", list.getChildren().get(2).getFormShowParameter().getFormId());
	}

	@Test
	void resourceListSavesTheGuideItAnswers() {
		// The dataflow_guide button is shown for this menu type; its step form calls back under
		// the same key.
		FormView list = list("iscx_resource", map("menu_iscx_res_type", "DataWeaver.DataFlow"));
		assertTrue(list.isVisible("dataflow_guide"));
		list.invokeOperation("dataflow_guide");
		String number = unique("g");
		answer(list, "dataflow_guide", map("number", number, "guide_type", "metadata"));
		assertEquals("metadata", guide(number).getString("guide_type"));
	}

	@Test
	void conversionRefusesMqTargetsAndRelationMappings() {
		// A data copy with one relation_mapping row is built and saved by hand so that it owns an
		// entry row. The triggers then cover each case: MQ on a plain copy, DB on the copy with
		// relations, and DB on a plain copy.
		DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
		copy.set("number", unique("dc"));
		copy.getDynamicObjectCollection("relation_mapping").addNew().set("src_entry", "lines");
		SaveServiceHelper.save(new DynamicObject[] { copy });
		long plain = save("isc_data_copy", "number", unique("dc"));
		long mq = save("isc_data_copy_trigger", "number", unique("t"), "data_copy", plain, "target_protocal", "MQ");
		long related = save("isc_data_copy_trigger", "number", unique("t"), "data_copy", copy.getPkValue(), "target_protocal", "DB");
		long ok = save("isc_data_copy_trigger", "number", unique("t"), "data_copy", plain, "target_protocal", "DB");

		FormView form = FormView.open("iscx_dc_to_data_stream", map(), OperationStatus.ADDNEW);
		form.setValue("src_module", MODULE_ROOT);
		form.setValue("tar_module", MODULE_ROOT);
		form.setValue("solution_catalog", SOLUTION_ROOT);
		form.setValue("isc_data_copy_trigger", mq);
		// Each refused trans adds one notification, in order: first the MQ target, then the
		// relation mapping. The accepted one adds none, so the count stays at 2.
		assertFalse(form.invokeOperation("trans").isSuccess());
		form.setValue("isc_data_copy_trigger", related);
		assertFalse(form.invokeOperation("trans").isSuccess());
		assertEquals("tip: 暂未支持【目标数据推送方式为MQ】的启动方案快速转换，请重新选择。", form.getNotifications().get(0).toString());
		assertEquals("tip: 暂未支持涉及【分录表/外键表】特性的启动方案快速转换，请重新选择。", form.getNotifications().get(1).toString());
		form.setValue("isc_data_copy_trigger", ok);
		assertTrue(form.invokeOperation("trans").isSuccess());
		assertEquals(2, form.getNotifications().size());
	}
}
