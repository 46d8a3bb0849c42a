// Stands in for the Umeng update SDK's UpdateStatus (com.umeng.update), which no registry serves:
// the status codes its listeners receive.
package com.umeng.update;

public class UpdateStatus {

    // UmengUpdateListener.onUpdateReturned
    public static final int Yes = 0;
    public static final int No = 1;
    public static final int NoneWifi = 2;
    public static final int Timeout = 3;

    // UmengDialogButtonListener.onClick
    public static final int Update = 5;
    public static final int Ignore = 6;
    public static final int NotNow = 7;
}
