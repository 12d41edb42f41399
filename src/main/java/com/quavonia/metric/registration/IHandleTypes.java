/*
 * Contract for reporting which metric types are active for a source.
 */
package com.quavonia.metric.registration;

public interface IHandleTypes {
	public String getActiveTypesForSql(String source);
	public Boolean isTypeActive(String source, String type, String monitoredObjType);
}
