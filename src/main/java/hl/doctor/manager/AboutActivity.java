/*
 * Sets up the return control, shows a fixed version string and opens the agreement and policy
 * addresses from Config with an ACTION_VIEW intent. Any failure to open one is logged and ignored.
 */
package hl.doctor.manager;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.Lib;

import org.apache.log4j.Logger;

/**
 * About screen: the app version and the links to the user agreement and the privacy policy, which
 * open in the browser.
 */
public class AboutActivity extends BaseActivity {

    /**
     * Per-instance logger named after the runtime class.
     */
    private Logger logger = Logger.getLogger(getClass());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        init_btns();
    }

    public void init_btns() {
        LinearLayout activity_return = findViewById(R.id.activity_return);
        activity_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView version = findViewById(R.id.about_version);
        // The version text is this literal and is not read from the package info.
        version.setText("版本号：0.2.1");

        LinearLayout agreement = findViewById(R.id.about_agreement);
        agreement.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(Config.agreementPath);
            }
        });

        LinearLayout policy = findViewById(R.id.about_policy);
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLink(Config.policyPath);
            }
        });
    }

    private void openLink(String path) {
        try {
            // Throws, for example ActivityNotFoundException, when no installed app can view the
            // address; the catch turns that into a log entry, so the tap does nothing.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(path)));
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }
}
