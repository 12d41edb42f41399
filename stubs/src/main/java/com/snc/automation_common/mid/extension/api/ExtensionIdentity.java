// Stand-in for the MID Server's extension identity (com.snc.automation_common.mid.extension.api.ExtensionIdentity):
// the sys_id, author, description and version an extension reports from identify().
package com.snc.automation_common.mid.extension.api;

public class ExtensionIdentity {

    private final String fSysId;
    private final String fAuthor;
    private final String fDescription;
    private final String fVersion;

    public ExtensionIdentity(String sysId, String author, String description, String version) {
        fSysId = sysId;
        fAuthor = author;
        fDescription = description;
        fVersion = version;
    }

    @Override
    public String toString() {
        return String.format("%s, %s, %s, version %s", fSysId, fAuthor, fDescription, fVersion);
    }
}
