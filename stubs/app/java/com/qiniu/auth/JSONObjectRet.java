// Stands in for the old Qiniu upload SDK's JSONObjectRet (com.qiniu.auth), which no registry
// serves: the callback of an upload, called on the main thread.
package com.qiniu.auth;

import org.json.JSONObject;

public abstract class JSONObjectRet {

    public abstract void onSuccess(JSONObject obj);

    public abstract void onFailure(Exception ex);
}
