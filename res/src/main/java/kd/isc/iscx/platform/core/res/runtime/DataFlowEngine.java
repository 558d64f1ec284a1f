/*
 * Creates and saves data stream records for a flow definition, and switches the flow's trigger on
 * or off. Both createDataStream overloads funnel into innerCreateDataStream. It checks the tenant
 * licence, fills a new iscx_data_stream object from the flow and the parameters, saves it and
 * raises a runtime stream counter. The parameters are stored twice: as a short digest built
 * against the event model's parameter schema, and as full JSON.
 */
package kd.isc.iscx.platform.core.res.runtime;

import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.IscRuntimeInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.license.n.TenantInfo;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.encoding.Encoding;
import kd.isc.iscx.platform.core.res.meta.dt.StructSchema;

/**
 * 该对象封装数据流的相关操作：
 * 1. 可以通过 DataFlowDefine 和 Connector 的 id 获取流定义和连接器对象；
 * 2. 可以创建一个或多个数据流。
 */
public class DataFlowEngine {

    /**
     * 根据流定义ID获取流定义对象
     */
    public static DataFlowDefine getDataFlowDefine(long id) {
        return DataFlowDefine.get(id);
    }

    /**
     * 根据连接器ID获取连接器对象
     */
    public static Connector getConnector(long id) {
        return Connector.get(id);
    }

    /**
     * 启用触发器，参数为流定义
     */
    public static void enable(DynamicObject flow) {
        // The licence is checked before the trigger is touched, so a failed check leaves the
        // trigger unchanged.
        checkLicense();
        new DataFlowDefine(flow).getTrigger().enable();
    }

    /**
     * Throws IscBizException if the tenant licence is invalid, or if it is valid but iscx is not
     * enabled; the first failing check decides the message.
     */
    public static void checkLicense() {
        TenantInfo t = LicenseCache.getTenant();
        if (!t.isLicenseValid()) {
            IscBizException e = new IscBizException(ResManager.loadKDString("集成云许可已过期。",
                    "DataFlowEngine_1", "isc-iscx-platform-core", new Object[0]));
            // Clearing the stack trace leaves the error with no frames, so it carries only the
            // localized message.
            e.setStackTrace(new StackTraceElement[0]);
            throw e;
        }
        if (!t.iscxEnabled()) {
            IscBizException e = new IscBizException(ResManager.loadKDString("没有“流式集成（PRO_ISCX）”的许可。",
                    "DataFlowEngine_2", "isc-iscx-platform-core", new Object[0]));
            e.setStackTrace(new StackTraceElement[0]);
            throw e;
        }
    }

    /**
     * 禁用触发器，参数为流定义
     */
    public static void disable(DynamicObject flow) {
        // Unlike enable, no licence check runs here, so a trigger can still be disabled after the
        // licence fails.
        new DataFlowDefine(flow).getTrigger().disable();
    }

    /**
     * 创建单个数据流，支持多笔参数
     *
     * @param flow   流定义
     * @param params 多笔参数
     * @return 创建成功的数据流信息
     */
    public static DynamicObject createDataStream(DataFlowDefine flow, List<Map<String, Object>> params) {
        return innerCreateDataStream(flow, params);
    }

    /**
     * 创建单个数据流，只支持单笔参数
     *
     * @param flow   流定义
     * @param params 单笔参数
     * @return 创建成功的数据流信息
     */
    public static DynamicObject createDataStream(DataFlowDefine flow, Map<String, Object> params) {
        return innerCreateDataStream(flow, params);
    }

    private static DynamicObject innerCreateDataStream(DataFlowDefine flow, Object params) {
        checkLicense();
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("iscx_data_stream");
        // The generated id is also the source of the record number, so each number follows from
        // its id.
        long id = IDService.get().genLongId();
        o.set("id", id);
        o.set("data_flow_trigger_id", flow.getDataFlowTriggerId());
        o.set("event_type", flow.getEventType());
        o.set("number", Encoding.pesudoBase64(id));
        o.set("version", flow.getVesion());
        o.set("state", "C");
        // The digest is trimmed with a limit of 80, while params_tag keeps the full JSON of the
        // same parameters.
        o.set("params", StringUtil.trim(generateDigest(flow, params), 80));
        o.set("params_tag", Json.toString(params));
        o.set("creator_id", RequestContext.get().getCurrUserId());
        Timestamp now = new Timestamp(System.currentTimeMillis());
        o.set("createtime", now);
        o.set("modifytime", now);
        o.set("data_flow_def", flow.getId());
        o.set("execute_count", 0); // 默认执行次数0

        SaveServiceHelper.save(new DynamicObject[]{o});

        // The counter is raised only after save returns, so a save that throws adds no count.
        IscRuntimeInfo.get().incDataFlowStreamCount();

        return o;
    }

    /**
     * Narrows the parameters to the event model's parameter schema before digesting them. A Map
     * gives one digest. Any other value is treated as a list, and the item digests are joined, so
     * two items give "d1; d2".
     */
    private static String generateDigest(DataFlowDefine flow, Object params) {
        StructSchema schema = flow.getEventModel().getParams().getDataType();
        if (params instanceof Map) {
            return flow.digest(schema.narrow(params));
        }

        StringBuilder sb = new StringBuilder();
        for (Map item : (List<Map>) params) {
            if (sb.length() > 0) {
                sb.append("; ");
            }
            sb.append(flow.digest(schema.narrow(item)));
        }
        return sb.toString();
    }


}
