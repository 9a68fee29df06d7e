/*
 * Lists the states an ad moves through, from none to closed.
 */
package com.milavex.sdk.core;

/**
 * 此类用于保存广告的当前状态
 */
public enum AdStatus {

	AdStatusNone,
	AdStatusLoading,
	AdStatusSuc,
	AdStatusReady,
	AdStatusPlaying,
	AdStatusClick,
	AdStatusClose;

}
