/* Stand-in for Huawei HMS Push's RemoteMessage (not served by any registry). */
package com.huawei.hms.push;

public class RemoteMessage {}
