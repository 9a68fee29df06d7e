package com.milavex.sdk.core;

/**
 * 扩展对象
 */
public final class AdExtras extends MessageBuilder {

	/** 扩展字符串 */
	public String text = "";

	/** 扩展Long */
	public Long timestamp = 0l;

}
