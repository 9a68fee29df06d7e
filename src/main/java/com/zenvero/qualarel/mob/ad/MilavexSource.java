/*
 * An empty class with only a default constructor and no state or behavior.
 */
package com.zenvero.qualarel.mob.ad;

public class MilavexSource {
    public MilavexSource() {
    }
}
