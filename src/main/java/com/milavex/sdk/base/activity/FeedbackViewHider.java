package com.milavex.sdk.base.activity;

import android.view.View;

/**
 * 反馈视图隐藏器，用于隐藏反馈相关视图
 */
class FeedbackViewHider implements Runnable {

    /**
     * 反馈活动实例
     * 保存FeedBackAct的引用以便访问其视图
     */
    final FeedBackAct activity;
    /**
     * 视图标志
     * 为 false 时隐藏反馈视图
     */
    final boolean hidden;

     /**
     * 构造函数
     *
     * @param activity FeedBackAct实例
     * @param hidden 视图标志，为 false 时隐藏视图
     */
		public FeedbackViewHider(FeedBackAct activity, boolean hidden) {
		this.activity = activity;
		this.hidden = hidden;
	}

    /**
     * 执行隐藏操作
     * 标志为 false 时将反馈视图设置为 GONE
     */
    @Override
	public void run() {
		// Views are hidden only when the flag is false; a true flag leaves the view as it is.
		if (!hidden) {
			FeedBackAct.getFeedbackView(activity).setVisibility(View.GONE);
		}
	}
}
