/* Stand-in for vivo Push's UPSNotificationMessage (not served by any registry). */
package com.vivo.push.model;

public class UPSNotificationMessage {}
