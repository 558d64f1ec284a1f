/*
 * Dialog that imports an integration object as a DataModel.Entity resource: the user picks a
 * catalog and an import metadata object, and btnok hands parameters back to the parent. Before
 * btnok runs, both fields are required, and ImportMetaToIscxResourceUtil.getImportModal checks for
 * an existing model; if one is found the operation is cancelled and a confirm asks whether to
 * update it, and Yes returns update parameters. Otherwise the operation proceeds and
 * afterDoOperation returns add-new parameters. Both paths close the dialog on success and show the
 * exception message as a tip on failure.
 */
package kd.isc.iscx.formplugin.res;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscx.formplugin.catalog.CatalogF7SelectListener;

public class ImportMetaToIscxResource extends AbstractFormPlugin {

	@Override
	public void registerListener(EventObject e) {
        super.registerListener(e);
        
        this.addClickListeners("btnok");
        
        // Catalog choices are limited to those valid for DataModel.Entity resources.
        BeforeF7SelectListener listener = new CatalogF7SelectListener(this, "DataModel.Entity");
        BasedataEdit f7 = getView().getControl("catalog");
        if (f7 != null) {
            f7.addBeforeF7SelectListener(listener);
        }
	}
	
	@Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String action = e.getActionId();
        if ("catalog_select".equals(action)) {
            @SuppressWarnings("unchecked")
            Map<String, String> data = (Map<String, String>) e.getReturnData();
            if (data != null) {
                getModel().setValue("catalog", data.get("id"));
            }
        }
    }

	@Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // A positive catalog custom parameter preselects that catalog; if no record loads the
        // field is left as is, and flex_sys is refreshed to show the value.
        long catalog_id = D.l(this.getView().getFormShowParameter().getCustomParam("catalog"));
        if (catalog_id > 0) {
            DynamicObject catalog = BusinessDataServiceHelper.loadSingle(catalog_id, "iscx_catalog");
            if (null != catalog) {
                this.getModel().setValue("catalog", catalog);
                this.getView().updateView("flex_sys");
            }
        }
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
	    super.beforeDoOperation(args);
	    if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate oper = (AbstractOperate)args.getSource();
            if ("btnok".equals(oper.getOperateKey())) {
            	// Both checks read the import_metadata_id and catalog_id fields, and isNotfilled
            	// treats null or zero as empty.
            	Object importMetadataPK = this.getModel().getValue("import_metadata_id");
        		Object catalogPK = this.getModel().getValue("catalog_id");
        		if (isNotfilled(importMetadataPK) || isNotfilled(catalogPK)) {
        			this.getView().showErrorNotification(ResManager.loadKDString(
        					"必填项不允许为空，请先选择模块及所导入集成对象。",
        					"ImportMetaToIscxResource_0", "isc-iscx-platform-formplugin", new Object[0]));
    				args.setCancel(true);
    				return;
        		}
        		long catalog_id = D.l(this.getModel().getValue("catalog_id"));
        		Map<String,Object> map = ImportMetaToIscxResourceUtil.getImportModal(importMetadataPK, catalog_id);
        		// A non-null obj means a matching model already exists; its tips text is shown as
        		// a Yes/No confirm and this run of btnok is cancelled.
        		if (map.get("obj") != null) {
        			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("update_model", this);
        			this.getView().showConfirm(D.s(map.get("tips")), MessageBoxOptions.YesNo, confirmCallBacks);
        			args.setCancel(true);
        		} 
            }
	    }
	}
	
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if(MessageBoxResult.Yes == evt.getResult()
				&& StringUtils.equals(evt.getCallBackId(), "update_model")) {
			// On Yes the parameters are rebuilt from the current field values, since nothing from
			// beforeDoOperation is kept.
			try {
				Object importMetadataPK = this.getModel().getValue("import_metadata_id");
				long catalog_id = D.l(this.getModel().getValue("catalog_id"));
				Map<String,Object> params = ImportMetaToIscxResourceUtil.getImportUpdateParams(importMetadataPK,catalog_id);
				this.getView().returnDataToParent(params);
				this.getView().close();
			} catch (Exception e) {
				this.getView().showTipNotification(String.format(ResManager.loadKDString(
						"导入失败，原因为：%s",
						"ImportMetaToIscxResource_2", "isc-iscx-platform-formplugin", new Object[0]), e.getMessage()), 5000);
			}
		}
	}
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
	    super.afterDoOperation(args);
	    Object source = args.getSource();
	    if (source instanceof AbstractOperate) {
	        AbstractOperate operation = (AbstractOperate)source;
	        String operateKey = operation.getOperateKey();
	        if ("btnok".equals(operateKey)) {
	        	// Building the add-new parameters may throw; the dialog then stays open and the
	        	// message shows as a tip with a duration of 5000.
	        	try {
	        		Object importMetadataPK = this.getModel().getValue("import_metadata_id");
		        	long catalog_id = D.l(this.getModel().getValue("catalog_id"));
		        	Map<String,Object> params = ImportMetaToIscxResourceUtil.getAddNewParams(importMetadataPK, catalog_id);
		        	this.getView().returnDataToParent(params);
		        	this.getView().close();
	        	} catch (Exception e) {
	        		this.getView().showTipNotification(String.format(ResManager.loadKDString(
							"导入失败，原因为：%s",
							"ImportMetaToIscxResource_2", "isc-iscx-platform-formplugin", new Object[0]), e.getMessage()), 5000);
	        	}
	        } 
	    }
	}
	
	/**
	 * A value counts as unfilled when it is null or D.i converts it to 0.
	 */
	private boolean isNotfilled(Object value) {
		return value == null || 0 == D.i(value);
	}
}
