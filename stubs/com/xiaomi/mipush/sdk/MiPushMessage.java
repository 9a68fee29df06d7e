/* Stand-in for Xiaomi MiPush's MiPushMessage (not served by any registry). */
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {}
