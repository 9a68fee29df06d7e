/*
 * Receives WeChat OpenSDK callback intents, saves the error code, message, extData and prepayId of
 * any pay-type response through WeChatPayResultStore, and then closes. Every path ends in
 * finish(), whether the intent is not an SDK message, a request arrives, or any response arrives.
 * The api is created only in onCreate, so onNewIntent depends on onCreate having run first.
 */
package com.briridor.miniphone.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.briridor.miniphone.WeChatPayResultStore
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelpay.PayResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXPayEntryActivity : Activity(), IWXAPIEventHandler {
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(applicationContext, "YOUR_WECHAT_APP_ID", true)
        api.registerApp("YOUR_WECHAT_APP_ID")
        // handleIntent returns false when the intent is not an SDK message, and the activity has
        // nothing else to show, so it closes.
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes later getIntent calls see the newest callback rather
        // than the one that started the activity.
        setIntent(intent)
        if (!api.handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq?) {
        finish()
    }

    override fun onResp(resp: BaseResp?) {
        // Only pay responses are saved; a null response or any other type just closes the
        // activity.
        if (resp != null && resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            // If the response is not a PayResp, extData and prepayId are stored as null, but the
            // code and message are still saved.
            val payResp = resp as? PayResp
            WeChatPayResultStore.save(
                this,
                resp.errCode,
                resp.errStr,
                payResp?.extData,
                payResp?.prepayId
            )
        }
        finish()
    }
}
