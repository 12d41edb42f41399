// Stand-in for the MID Server's extension context (com.snc.automation_common.mid.extension.api.ExtensionContext):
// supplies the extension's sys_id.
package com.snc.automation_common.mid.extension.api;

public interface ExtensionContext {

    String getContextSysId();
}
