// Stand-in for the MID Server's extension base class (com.snc.automation_common.mid.extension.api.AExtension):
// keeps what the host hands over in init(...) and runs tasks on the host's executor. The host calls init once,
// then testParameters/start, updateParameters on configuration changes, identify and stop.
package com.snc.automation_common.mid.extension.api;

import com.snc.automation_common.integration.creds.ICredentialsProvider;

import java.util.Map;

public abstract class AExtension {

    private ExtensionContext fContext;
    private IExtensionExecutor fExecutor;
    private ICredentialsProvider fCredentialsProvider;
    private IMessageSender fMessageSender;

    public void init(ExtensionContext context, IExtensionExecutor executor, ICredentialsProvider credentialsProvider,
            IMessageSender messageSender) {
        fContext = context;
        fExecutor = executor;
        fCredentialsProvider = credentialsProvider;
        fMessageSender = messageSender;
    }

    public abstract void testParameters(Map<String, String> parameters) throws InvalidExtensionParameterException;

    public abstract void start(Map<String, String> parameters) throws InvalidExtensionParameterException;

    public abstract void updateParameters(Map<String, String> parameters) throws InvalidExtensionParameterException;

    public abstract ExtensionIdentity identify() throws InvalidExtensionException;

    public abstract Map<String, String> getCurrentParameters();

    /** Does not block and does not interrupt the executor's threads. */
    public void stop() {
    }

    public ExtensionContext getContext() {
        return fContext;
    }

    /** Hands the task to the host's executor and returns at once. */
    public void execute(Runnable task) {
        fExecutor.execute(task);
    }
}
