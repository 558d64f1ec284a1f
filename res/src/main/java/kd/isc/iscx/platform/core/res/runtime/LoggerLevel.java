package kd.isc.iscx.platform.core.res.runtime;

/**
 * What a data stream records: errors only, or also a trace of each closed task.
 */
public enum LoggerLevel {
	ERROR, ALL
}
