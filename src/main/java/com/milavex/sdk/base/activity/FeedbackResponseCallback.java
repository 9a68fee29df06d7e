/*
 * Handles the server's reply to a feedback submission and closes the feedback screen in both
 * cases. On success it first shows a short thank-you toast using the SDK-wide context. On error it
 * finishes at once with no message.
 */
package com.milavex.sdk.base.activity;

import android.widget.Toast;

import com.milavex.sdk.MilaVexSdk;
import com.milavex.sdk.core.AdLog;
import com.milavex.sdk.core.BidError;
import com.milavex.sdk.core.RequestListener;

import org.json.JSONObject;

/**
 * 反馈响应回调，处理来自服务器的反馈结果
 */
class FeedbackResponseCallback implements RequestListener {

    /**
     * 提交反馈的对象
     * 通过它访问所属的 FeedBackAct
     */
    final FeedBackAct.FeedbackSubmitter host;

     /**
     * 构造函数
     *
     * @param host 提交反馈的对象
     */
    public FeedbackResponseCallback(FeedBackAct.FeedbackSubmitter host) {
		// The submitter is kept only to reach its activity field, which both callbacks finish.
		this.host = host;
	}

    /**
     * 反馈提交失败回调
     *
     * @param error 错误对象
     */
    @Override
	public void onErrorResponse(BidError error) {
		// 提交失败时直接关闭活动
		host.activity.finish();
	}

    /**
     * 反馈提交成功回调
     * 当反馈成功提交到服务器时调用
     *
     * @param response 服务器响应数据
     */
    @Override
	public void onSuccess(JSONObject response) {
		// The toast and finish share one try block. If showing the toast throws, finish is
		// skipped, the screen stays open, and the error is only logged.
		try {
			// 向用户显示成功消息
			Toast.makeText(MilaVexSdk.getInstance().getContext(), "感谢您的反馈", Toast.LENGTH_SHORT).show();
			// 关闭反馈活动
			host.activity.finish();
		} catch (Exception e) {
			// 记录显示提示或关闭活动时的异常
			AdLog.error("------FeedbackRequest--onSuccess e"+e.getMessage());
		}
	}
}
