// Stands in for the Umeng update SDK's UmengDialogButtonListener (com.umeng.update), which no
// registry serves: told which button of the update dialog was pressed.
package com.umeng.update;

public interface UmengDialogButtonListener {

    /** status is UpdateStatus.Update, Ignore or NotNow. */
    void onClick(int status);
}
