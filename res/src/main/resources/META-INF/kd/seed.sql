-- Resource types: number (type key), name, group, list priority, catalog kinds that may hold it, parser, forms.
INSERT INTO T_ISCX_RES_TYPE (fnumber, fname, FGROUP, fpriority, for_module, for_solution, for_common, fparser, fnew_form, fedit_form) VALUES
('DataModel.Entity', '实体模型', 'DataModel', 10, '1', '0', '0', 'kd.isc.iscx.platform.core.res.meta.dm.DataEntity$DataEntityParser', 'iscx_res_datamodel_entity', 'iscx_res_datamodel_entity'),
('DataModel.Struct', '结构模型', 'DataModel', 11, '1', '1', '1', 'kd.isc.iscx.platform.core.res.meta.dm.DataStruct$DataStructParser', 'iscx_res_datamodel_struct', 'iscx_res_datamodel_struct'),
('DataModel.Table', '数据表模型', 'DataModel', 12, '1', '0', '0', 'kd.isc.iscx.platform.core.res.meta.dm.DataTable$DataTableParser', 'iscx_res_datamodel_table', 'iscx_res_datamodel_table'),
('DataModel.View', '视图模型', 'DataModel', 13, '1', '0', '0', 'kd.isc.iscx.platform.core.res.meta.dm.DataView$DataViewParser', 'iscx_res_datamodel_view', 'iscx_res_datamodel_view'),
('DataExtract.DataQuery', '数据查询', 'DataExtract', 20, '1', '0', '0', 'kd.isc.iscx.platform.core.res.meta.dp.DataQuery$DataQueryParser', 'iscx_res_dp_query', 'iscx_res_dp_query'),
('DataExtract.ScriptQuery', '脚本查询', 'DataExtract', 21, '1', '0', '0', 'kd.isc.iscx.platform.core.res.meta.dp.ScriptQuery$ScriptQueryParser', 'iscx_res_dataextract_scriptquery', 'iscx_res_dataextract_scriptquery'),
('DataExtract.ScriptReader', '脚本读取', 'DataExtract', 22, '1', '0', '0', 'kd.isc.iscx.platform.core.res.meta.dp.ScriptReader$ScriptReadParser', 'iscx_res_dataextract_scriptreader', 'iscx_res_dataextract_scriptreader'),
('DataWeaver.DataFilter', '数据过滤', 'DataWeaver', 30, '1', '1', '1', 'kd.isc.iscx.platform.core.res.meta.dw.DataFilter$DataFilterParser', 'iscx_res_dw_filter', 'iscx_res_dw_filter'),
('DataWeaver.DataFlow', '数据流', 'DataWeaver', 31, '0', '1', '0', 'kd.isc.iscx.platform.core.res.meta.dw.DataFlow$DataFlowParser', 'iscx_res_df_flow_diagram', 'iscx_res_df_flow_diagram'),
('DataMapping.FieldMapping', '字段映射', 'DataMapping', 40, '0', '1', '1', 'kd.isc.iscx.platform.core.res.meta.map.FieldMapping$FieldMappingParser', 'iscx_res_datamapping_fieldmapping', 'iscx_res_datamapping_fieldmapping'),
('DataMapping.ScriptMapping', '脚本映射', 'DataMapping', 41, '0', '1', '1', 'kd.isc.iscx.platform.core.res.meta.map.ScriptMapping$ScriptMappingParser', 'iscx_res_datamapping_scriptmapping', 'iscx_res_datamapping_scriptmapping'),
('EventModel.Manual', '手动事件', 'EventModel', 50, '1', '1', '0', 'kd.isc.iscx.platform.core.res.meta.event.ManualEvent$ManualEventParser', 'iscx_res_eventmodel_manual', 'iscx_res_eventmodel_manual'),
('EventModel.Timer', '定时事件', 'EventModel', 51, '1', '1', '0', 'kd.isc.iscx.platform.core.res.meta.event.TimerEvent$TimerEventParser', 'iscx_res_eventmodel_timer', 'iscx_res_eventmodel_timer'),
('EventModel.BizEvent', '业务事件', 'EventModel', 52, '1', '0', '0', 'kd.isc.iscx.platform.core.res.meta.event.BizEvent$BizEventParser', 'iscx_res_eventmodel_bizevent', 'iscx_res_eventmodel_bizevent'),
('EventModel.MQ', '消息队列事件', 'EventModel', 53, '1', '0', '0', NULL, 'iscx_res_event_mq', 'iscx_res_event_mq'),
('ValueConvert.ValueMap', '值映射转换', 'ValueConvert', 60, '0', '1', '1', 'kd.isc.iscx.platform.core.res.meta.vc.ValueMapConverter$ValueMapConverterParser', 'iscx_res_valueconvert_valuemap', 'iscx_res_valueconvert_valuemap'),
('DataLoad.NoticeSend', '消息通知', 'DataLoad', 70, '0', '1', '1', 'kd.isc.iscx.platform.core.res.meta.ds.NoticeSend$NoticeSendParser', 'iscx_res_dataload_noticesend', 'iscx_res_dataload_noticesend');

-- Root catalogs: the first segment of every long number names the catalog kind.
INSERT INTO t_iscx_catalog (fid, fnumber, fname, flong_number, ftype, fparent) VALUES
(1001, 'module', '业务资源', 'module', 'Module', NULL),
(1002, 'solution', '业务方案', 'solution', 'Solution', NULL),
(1003, 'common', '公共资源', 'common', 'Common', NULL);

-- The default input of data queries: a struct model without fields.
INSERT INTO t_iscx_res_main (fid, fnumber, fname, ftype, fcatalog, fscope, fdetails_tag, fversion, fis_valid, fis_extended, finput_data_model, foutput_data_model, fcreator) VALUES
(1101, 'EMPTY_QUERY_PARAMS', '空查询参数', 'DataModel.Struct', 1003, 1003, '{"fields":[]}', 1, '1', '0', 0, 0, 1);
