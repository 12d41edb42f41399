// Stand-in for the MID Server's credentials provider (com.snc.automation_common.integration.creds.ICredentialsProvider):
// only a parameter type of AExtension.init; the project never calls it.
package com.snc.automation_common.integration.creds;

public interface ICredentialsProvider {
}
