/*
 * Drives a home-page card form: after data binding it checks the tenant license and shows a tip
 * when the license has expired or lacks the advanced edition. After new data it fills two arrow
 * image fields with a static image URL. Each label registered for clicks opens a resource list
 * through TreeMenuUtil, or the connector list through FormOpener. A label key must be listed in
 * registerListener for click to receive its events.
 */
package kd.isc.iscx.formplugin.home;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 首页卡片插件
 */
public class DfCardPlugin extends AbstractFormPlugin implements ClickListener {
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        TenantInfo t = LicenseCache.getTenant();
        // Expiry is checked first, so an expired license shows only the expiry tip even when the
        // edition flag is also missing.
        if (!t.isLicenseValid()) {
            String msg = ResManager.loadKDString("集成云许可已过期。", "DataFlowEngine_1", "isc-iscx-platform-core", new Object[0]);
            getView().showTipNotification(msg);
        } else if (!t.iscxEnabled()) {
            String msg = ResManager.loadKDString("没有“集成管理-高级版（PRO_ISCX）”的许可。", "DataFlowEngine_2", "isc-iscx-platform-core", new Object[0]);
            getView().showTipNotification(msg);
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("label_datamodel", "label_datamodel1", "label_dataextract", "label_dataweaver", "label_dataload", "label_evt_model", "label_conn", "label_mapping","label_vc");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // localhost in the domain URL is replaced with the local address, so the image fields hold
        // the host's address rather than localhost.
        String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress());
        getModel().setValue("arrow_right", url + "/kingdee/isc/iscx_static/home_arrow.png");
        getModel().setValue("arrow_right1", url + "/kingdee/isc/iscx_static/home_arrow.png");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control) evt.getSource();
        // Both data model labels open the same DataModel list; keys not matched by any branch do
        // nothing.
        if ("label_datamodel".equals(c.getKey()) || "label_datamodel1".equals(c.getKey())) {
            TreeMenuUtil.openResourceList(this.getView(), "DataModel");
        } else if ("label_dataextract".equals(c.getKey())) {
            TreeMenuUtil.openResourceList(this.getView(), "DataExtract");
        } else if ("label_dataweaver".equals(c.getKey())) {
            TreeMenuUtil.openResourceList(this.getView(), "DataWeaver");
        } else if ("label_dataload".equals(c.getKey())) {
            TreeMenuUtil.openResourceList(this.getView(), "DataLoad");
        } else if ("label_evt_model".equals(c.getKey())) {
            TreeMenuUtil.openResourceList(this.getView(), "EventModel");
        } else if ("label_conn".equals(c.getKey())) {
            // Connectors open as a plain list of iscx_connector rows whose number is not null, not
            // through the resource tree list.
            FormOpener.showList(this, "iscx_connector", new QFilter("number", "is not null", ""));
        } else if ("label_mapping".equals(c.getKey())) {
            TreeMenuUtil.openResourceList(this.getView(), "DataMapping");
        } else if ("label_vc".equals(c.getKey())) {
            TreeMenuUtil.openResourceList(this.getView(), "ValueConvert");
        }
    }

}
