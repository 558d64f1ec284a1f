/*
 * Defines a data-mapping resource whose logic is a script. At parse time it builds a context of
 * names the script may use and passes it, together with the resource details, to ExtensibleScript.
 * src, tar, $src and $tar are bound here only to ConstReference placeholders;
 * ScriptMappingApplication supplies the real record maps and connections under the same names when
 * the script runs. The nested parser creates these resources, and build adds a
 * ScriptMappingApplication as the node's business step.
 */
package kd.isc.iscx.platform.core.res.meta.map;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.apic.InvokeAPI;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.connector.self.SelfConnection;
import kd.isc.iscb.platform.core.dc.e.FlatObjectToMapOrList;
import kd.isc.iscb.platform.core.dc.e.v.a.BizQueryFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.DecodeFunction;
import kd.isc.iscb.platform.core.dc.e.v.a.EncodeFunction;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.script.core.ConstReference;
import kd.isc.iscx.platform.core.res.ResourceType;
import kd.isc.iscx.platform.core.res.meta.Resource;
import kd.isc.iscx.platform.core.res.meta.dp.ExtensibleScript;
import kd.isc.iscx.platform.core.res.meta.fn.FunctionUtil;
import kd.isc.iscx.platform.core.res.runtime.Connector;

public final class ScriptMapping extends AbstractDataMapping {
	private ExtensibleScript script;

	private ScriptMapping(long id, String number, String name, ResourceType resourceType, Map<String, Object> details) {
		super(id, number, name, resourceType, details);
		// The context has to exist before the script object, because the script is built from it.
		Map<String, Object> ctx = createContext(details);
		this.script = new ExtensibleScript(details, ctx);
	}

	private Map<String, Object> createContext(Map<String, Object> details) {
		Map<String, Object> ctx = new HashMap<String, Object>();
		// Each placeholder is named after its own key; the live values are bound under these keys
		// in ScriptMappingApplication.createContext.
		ctx.put("$src", new ConstReference("$src"));
		ctx.put("src", new ConstReference("src"));
		ctx.put("$tar", new ConstReference("$tar"));
		ctx.put("tar", new ConstReference("tar"));
		ctx.put("$this", new SelfConnection());
		// Helper functions that the script can call by these names.
		ctx.put("encode", new EncodeFunction());
		ctx.put("decode", new DecodeFunction());
		ctx.put("bizQuery", new BizQueryFunction());
		ctx.put("invokeMicroService", new MicroServiceInvoker());
		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		ctx.put("flatObjectToMapOrList", new FlatObjectToMapOrList());
		ctx.put("invoke_api", new InvokeAPI());
		// Further entries taken from the resource details are added after the built-ins.
		FunctionUtil.appendDepends(ctx, details);
		return ctx;
	}

	public ExtensibleScript getScript() {
		return script;
	}

	/**
	 * Resource type that turns stored details into a ScriptMapping, passing itself as the
	 * resource's type, and reports itself as extensible.
	 */
	public static final class ScriptMappingParser extends ResourceType {
		public ScriptMappingParser(String number, String formId) {
			super(number, formId);
		}

		@Override
		public Resource parse(long id, String number, String name, Map<String, Object> details) {
			return new ScriptMapping(id, number, name, this, details);
		}

		@Override
		public boolean isExtensible() {
			return true;
		}
	}

	@Override
	protected void build(NodeBuilder node, Map<String, Object> details, Connector srcConnector, Connector tarConnector) {
		// Each build adds a new application bound to the connectors given for that node.
		node.biz(new ScriptMappingApplication(this, srcConnector, tarConnector));
	}
}
