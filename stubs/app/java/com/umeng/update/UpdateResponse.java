// Stands in for the Umeng update SDK's UpdateResponse (com.umeng.update), which no registry
// serves: what the update check found. The app only passes it back to the agent; a test makes
// one and hands it to UmengUpdateAgent.setNewVersion.
package com.umeng.update;

public class UpdateResponse {

    public final String version;
    public final String updateLog;

    public UpdateResponse(String version, String updateLog) {
        this.version = version;
        this.updateLog = updateLog;
    }
}
