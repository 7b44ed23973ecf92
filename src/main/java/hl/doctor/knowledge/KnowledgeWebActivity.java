/*
 * Shows a progress dialog, then asks the server on a background thread for the article file with
 * opt "getresource" and the item's id. The thread reports only a status string, either "ok" or an
 * error text, through a Handler on the main thread. That handler closes the dialog and either
 * reads the stored file and loads its HTML into the web view or shows the error in a dialog.
 * initViews must run before sendRequestArticle, because the request shows the dialog it creates.
 */
package hl.doctor.knowledge;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.knowledge.bean.Knowledge;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.utils.FileUtils;
import hl.doctor.utils.Utils;
import hl.doctor.view.HLWebView;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Shows one knowledge article, passed as extra "knowledge". The article is the server file named
 * by the item's id (the list's "fileid"): it is fetched with "getresource" into the user file path
 * and its HTML is shown in the web view.
 */
public class KnowledgeWebActivity extends BaseActivity {

    private static Logger logger = Logger.getLogger(KnowledgeWebActivity.class);

    private Knowledge knowledge;
    private HLWebView webView;
    private DoingDialog doingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_knowledge_web);
        knowledge = getIntent().getParcelableExtra("knowledge");

        initViews();
        sendRequestArticle();
    }

    private void initViews() {
        LinearLayout imageBack = findViewById(R.id.knowledge_web_return);
        imageBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView textTitle = findViewById(R.id.knowledge_web_title);
        textTitle.setText(knowledge.getTitle());

        webView = findViewById(R.id.knowledge_web_view);

        doingDialog = new DoingDialog(this);
        doingDialog.setMessage("正在加载文章...");
    }

    private void sendRequestArticle() {
        // The dialog is shown on the main thread before the worker starts; every path of the
        // worker posts exactly one message, which is what dismisses it.
        doingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainActivity.netserv == null) {
                        // With no server connection the user sees the text 与服务器连接断开，请检查网络
                        // ("connection to the server lost, please check the network") instead of
                        // waiting for a timeout.
                        handler.sendMessage(getHandlerMessage("getresource", "与服务器连接断开，请检查网络"));
                        return;
                    }
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "getresource");
                    jsonObject.put("id", knowledge.getId());
                    // The request waits up to 10 * 1000 = 10000 ms for a reply.
                    JSONObject retJSON = MainActivity.netserv.sendRequestData(jsonObject, 10 * 1000, false);
                    // A reply with an "error" key shows that text; any other reply counts as
                    // success.
                    if (retJSON.has("error")) {
                        handler.sendMessage(getHandlerMessage("getresource", retJSON.getString("error")));
                    } else {
                        handler.sendMessage(getHandlerMessage("getresource", "ok"));
                    }
                } catch (Exception e) {
                    // An exception, including a timeout, is shown to the user as its full stack
                    // trace text.
                    handler.sendMessage(getHandlerMessage("getresource", Lib.getTrace(e)));
                }
            }
        }).start();
    }

    /**
     * Built with the no-argument constructor while the activity is being created on the main
     * thread, so handleMessage runs there and may touch the views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                // Dismissed first, so the dialog closes even if reading or loading the article
                // throws below.
                doingDialog.dismiss();
                String error = msg.getData().getString("error");
                if (error.equals("ok")) {
                    // The success path expects the file named by the item's id to be present under
                    // the user file path once the request has succeeded.
                    String html = FileUtils.getInstance().getFileData(Utils.getUserFilePath(), knowledge.getId());
                    // With a null base URL, relative links and images in the HTML have nothing to
                    // resolve against.
                    webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
                } else {
                    DialogBuild.build(KnowledgeWebActivity.this, error);
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };
}
