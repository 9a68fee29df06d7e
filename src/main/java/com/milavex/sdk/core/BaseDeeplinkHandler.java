/*
 * Empty abstract subclass of BaseAdController2 that adds no members.
 */
package com.milavex.sdk.core;

public abstract class BaseDeeplinkHandler extends BaseAdController2 {

}
