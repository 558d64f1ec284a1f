// Stand-in for the host platform's operation plug-in of an entity (named in the entity's "plugins").
package kd.bos.entity.plugin;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The host creates the plug-in with its no-arg constructor for each operation of a form or list on the entity and
 * calls it after the host's own part (save, enable, disable, delete, refresh; nothing for other keys) succeeded.
 * An exception fails the operation.
 */
public abstract class AbstractOperationServicePlugIn {
    public abstract void afterExecuteOperation(String operateKey, DynamicObject[] dataEntities);
}
