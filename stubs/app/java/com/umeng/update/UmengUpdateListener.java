// Stands in for the Umeng update SDK's UmengUpdateListener (com.umeng.update), which no registry
// serves: told the outcome of UmengUpdateAgent.update.
package com.umeng.update;

public interface UmengUpdateListener {

    /** updateStatus is one of UpdateStatus.Yes/No/NoneWifi/Timeout; updateInfo is null unless Yes. */
    void onUpdateReturned(int updateStatus, UpdateResponse updateInfo);
}
