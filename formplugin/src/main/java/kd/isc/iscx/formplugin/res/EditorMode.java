package kd.isc.iscx.formplugin.res;

/**
 * How a resource editor binds its details: a new or copied resource, an update by the developing tenant, an
 * extension by another tenant, or a read-only view.
 */
public enum EditorMode {
	NEW, UPDATE, EXTENDS, VIEW
}
