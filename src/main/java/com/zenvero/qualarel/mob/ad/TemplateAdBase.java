/*
 * Declares an abstract class with no fields or methods.
 */
package com.zenvero.qualarel.mob.ad;

public abstract class TemplateAdBase {
}
