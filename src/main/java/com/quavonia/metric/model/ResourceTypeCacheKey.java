/*
 * Serves as a composite cache key made of a CI sys_id and a resource id. Its affinity is on the CI
 * sys_id, so keys for one CI are colocated in Ignite. Equality and hash are null-safe and
 * case-sensitive on both fields. The setters change both of those values, so a key should not be
 * mutated while it sits in a map or cache.
 */
package com.quavonia.metric.model;

import org.apache.ignite.cache.affinity.AffinityKeyMapped;

public class ResourceTypeCacheKey {
    
    @AffinityKeyMapped
    private String fCiSysId;
    private String fResourceId;
    
    public ResourceTypeCacheKey(String ciSysId, String resourceId) {

        this.fCiSysId = ciSysId;
        this.fResourceId = resourceId;
    }

    public String getResourceId() {
        return this.fResourceId;
    }

    public String getCiSysId() {
        return this.fCiSysId;
    }    

    public void setCiSysId(String ciSysId) {
        this.fCiSysId = ciSysId;
    }

    public void setResourceId(String fResourceId) {
        this.fResourceId = fResourceId;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == null) {
            return false;
        }
        
        if (!ResourceTypeCacheKey.class.isAssignableFrom(obj.getClass())) {
            return false;
        }
        
        final ResourceTypeCacheKey other = (ResourceTypeCacheKey) obj;
        
        // A null on both sides counts as a match. Otherwise String.equals applies, so "ABC" and
        // "abc" are different keys.
        if ((this.fCiSysId == null) ? (other.fCiSysId != null) : !this.fCiSysId.equals(other.fCiSysId)) {
            return false;
        }
        if ((this.fResourceId == null) ? (other.fResourceId != null) : !this.fResourceId.equals(other.fResourceId)) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public int hashCode() {

        int hash = 3;
        // Both fields feed the hash in the same order that equals checks them, so equal keys
        // always hash equally.
        hash = 53 * hash + (this.fCiSysId != null ? this.fCiSysId.hashCode() : 0);
        hash = 53 * hash + (this.fResourceId != null ? this.fResourceId.hashCode() : 0);

        return hash;
    }
}
