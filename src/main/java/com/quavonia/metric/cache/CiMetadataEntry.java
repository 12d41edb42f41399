/*
 * Holds a mutable pair of a CI sys id and a last-sent timestamp, with value equality over both
 * fields.
 */
package com.quavonia.metric.cache;

/**
 * Tracks the last sent timestamp for a CI.
 */
public class CiMetadataEntry
{
	private String	fCiSysId;
	private long		fLastSentTime;
	
	/**
	 * Leaves the id null and the time 0 until the setters run.
	 */
	public CiMetadataEntry()
	{
	}
	
	public CiMetadataEntry(String ciSysId, long lastSentTime)
	{
		fCiSysId = ciSysId;
		fLastSentTime = lastSentTime;
	}
	
	public String getCiSysId()
	{
		return fCiSysId;
	}
	
	public void setCiSysId(String ciSysId)
	{
		this.fCiSysId = ciSysId;
	}
	
	public long getLastSentTime()
	{
		return fLastSentTime;
	}
	
	public void setLastSentTime(long lastSentTime)
	{
		this.fLastSentTime = lastSentTime;
	}
	
	@Override
	public String toString()
	{
		return "CiMetadataEntry [Ci = " + fCiSysId + ", LastSentTime=" + fLastSentTime + "]";
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fCiSysId == null) ? 0 : fCiSysId.hashCode());
		// Folds the long into an int by XOR of its high and low 32 bits, e.g. 0x1_00000002 gives 1
		// ^ 2 = 3.
		result = prime * result + (int) (fLastSentTime ^ (fLastSentTime >>> 32));
		return result;
	}
	
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		CiMetadataEntry other = (CiMetadataEntry) obj;
		// Two null ids count as equal; because the timestamp is compared too, entries for one CI
		// with different times are unequal.
		if (fCiSysId == null)
		{
			if (other.fCiSysId != null)
				return false;
		}
		else if (!fCiSysId.equals(other.fCiSysId))
			return false;
		if (fLastSentTime != other.fLastSentTime)
			return false;
		return true;
	}
}
