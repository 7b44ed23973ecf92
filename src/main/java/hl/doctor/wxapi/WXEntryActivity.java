package hl.doctor.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import hl.doctor.lib.Config;
import hl.doctor.utils.ConstantUtils;

import org.apache.log4j.Logger;

/**
 * WeChat calls this class back with the SendAuth result of the WeChat login and bind screens. A
 * granted code is put into Config.WX_Auth_CODE and the screen closes at once, so the waiting
 * screen's onResume goes on with it.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    private static Logger logger = Logger.getLogger(WXEntryActivity.class);

    private IWXAPI iwxapi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iwxapi = WXAPIFactory.createWXAPI(this, ConstantUtils.APP_ID);
        // handleIntent returns false for an intent that does not come from WeChat; nothing will
        // call back then, so the screen closes here.
        if (!iwxapi.handleIntent(getIntent(), this)) {
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (!iwxapi.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        logger.warn("wechat onResp type:" + resp.getType() + "\terrCode:" + resp.errCode);
        if (resp.getType() == ConstantsAPI.COMMAND_SENDAUTH && resp.errCode == BaseResp.ErrCode.ERR_OK) {
            Config.WX_Auth_CODE = ((SendAuth.Resp) resp).code;
        }
        finish();
    }
}
