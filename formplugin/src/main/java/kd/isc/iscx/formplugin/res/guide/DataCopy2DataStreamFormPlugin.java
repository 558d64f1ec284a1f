/*
 * Guards the "trans" operation, which converts a data copy start scheme into a data stream, and
 * cancels it before it runs when the chosen trigger cannot be converted. The form model's
 * "isc_data_copy_trigger_id" selects the trigger. Its target push protocol is checked first, then
 * the data copy schema it references is loaded and checked for relation mappings. Either failing
 * check shows a tip and cancels the operation, so trans only runs for triggers that pass both
 * checks.
 */
package kd.isc.iscx.formplugin.res.guide;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.data.DataCopySchema;
import kd.isc.iscb.platform.core.cache.data.DataCopyTrigger;
import kd.isc.iscb.util.dt.D;

public class DataCopy2DataStreamFormPlugin extends AbstractFormPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only operations raised by an AbstractOperate carry an operation key to check; other
		// sources pass through untouched.
		if (args.getSource() instanceof AbstractOperate) {
			AbstractOperate oper = (AbstractOperate) args.getSource();
			if ("trans".equals(oper.getOperateKey())) {
				DynamicObject dataCopyTrigger = DataCopyTrigger.get(D.l(getModel().getValue("isc_data_copy_trigger_id")));
				// An MQ target rejects the conversion before the schema is even loaded.
				if ("MQ".equals(dataCopyTrigger.get("target_protocal"))) {
					getView().showTipNotification(
							ResManager.loadKDString("暂未支持【目标数据推送方式为MQ】的启动方案快速转换，请重新选择。", "DataCopy2DataStreamFormPlugin_2", "isc-iscx-platform-formplugin", new Object[0]));
					args.setCancel(true);
				} else {
					// The schema is fetched through the trigger's "data_copy" reference, so the
					// trigger must already have one set.
					DynamicObject dataCopy = DataCopySchema.get(D.l(dataCopyTrigger.getDynamicObject("data_copy").getPkValue()));
					DynamicObjectCollection relationMapping = dataCopy.getDynamicObjectCollection("relation_mapping");
					// A null or empty collection means no entry or foreign-key tables are
					// involved, which lets the conversion proceed.
					if (relationMapping != null && relationMapping.size() > 0) {
						getView().showTipNotification(
								ResManager.loadKDString("暂未支持涉及【分录表/外键表】特性的启动方案快速转换，请重新选择。", "DataCopy2DataStreamFormPlugin_3", "isc-iscx-platform-formplugin", new Object[0]));
						args.setCancel(true);

					}
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("trans".equals(operateKey) && args.getOperationResult().isSuccess()) {
			DynamicObject dataTrigger = DataCopyTrigger.get(D.l(getModel().getValue("isc_data_copy_trigger_id")));
			DynamicObject srcModule = BusinessDataServiceHelper.loadSingle(getModel().getValue("src_module_id"), "iscx_catalog");
			DynamicObject tarModule= BusinessDataServiceHelper.loadSingle(getModel().getValue("tar_module_id"), "iscx_catalog");
			DynamicObject solutionCatalog= BusinessDataServiceHelper.loadSingle(getModel().getValue("solution_catalog_id"), "iscx_catalog");
		}
	}
}
