// Stand-in for the MID Server's extension executor (com.snc.automation_common.mid.extension.api.IExtensionExecutor):
// the host's thread pool as a plain Executor (e.g. pool::execute).
package com.snc.automation_common.mid.extension.api;

import java.util.concurrent.Executor;

public interface IExtensionExecutor extends Executor {
}
