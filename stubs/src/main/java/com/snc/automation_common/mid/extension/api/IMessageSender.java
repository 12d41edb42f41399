// Stand-in for the MID Server's extension message sender (com.snc.automation_common.mid.extension.api.IMessageSender):
// reports an error/warning status, or sends a parameter message such as {"ExtensionCommand":"CLEAR_ERROR"}.
package com.snc.automation_common.mid.extension.api;

import java.util.Map;

public interface IMessageSender {

    void sendErrorMessage(String message);

    void sendMessage(Map<String, String> parameters);
}
