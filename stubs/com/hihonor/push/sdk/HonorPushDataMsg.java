/* Stand-in for Honor Push's HonorPushDataMsg (not served by any registry). */
package com.hihonor.push.sdk;

public class HonorPushDataMsg {}
