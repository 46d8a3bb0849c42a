// Stands in for the old Qiniu upload SDK's PutExtra (com.qiniu.io), which no registry serves:
// options of one upload. The stand-in IO sends neither to the stub storage (see IO).
package com.qiniu.io;

import java.util.HashMap;
import java.util.Map;

public class PutExtra {

    public int checkCrc;
    public Map<String, String> params = new HashMap<String, String>();
}
