/*
 * Lets the user named by the stored username view and edit a health profile (height, weight, blood
 * type, medications, chronic history, allergies, other notes) that is kept on a server and
 * mirrored in a local JSON file. On start, a worker thread requests the profile with opt
 * "health_apply", writes the reply to the user's health file and posts a message. The main-thread
 * handler then fills the form from that file, or on failure offers the local copy or a blank form.
 * Text watchers are attached only after the form is filled, so only user edits enable the save
 * button. Saving posts the form as opt "health" and, on success, overwrites the local file with
 * what was sent.
 */
package hl.doctor.me;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.DialogBuildInterface;
import hl.doctor.lib.DoingDialog;
import hl.doctor.lib.Lib;
import hl.doctor.lib.StatusDialog;
import hl.doctor.me.adapter.HealthChronicRecyclerAdapter;
import hl.doctor.me.bean.Node;
import hl.doctor.utils.FileUtils;
import hl.doctor.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class HealthInfoActivity extends BaseActivity {
    LinearLayout linearBack;
    LinearLayout linearHealthHeight;
    LinearLayout linearHealthWeight;
    LinearLayout linearHealthBlood;
    LinearLayout linearHealthDrugs;
    LinearLayout linearHealthChronic;
    LinearLayout linearHealthAllergy;
    LinearLayout linearHealthChronicOther;
    LinearLayout linearHealthAllergyInfo;
    EditText textHealthHeight;
    EditText textHealthWeight;
    EditText textHealthDrugs;
    TextView textHealthChronic;
    EditText textHealthChronicOther;
    /**
     * Bound in initViews to the same view id as textHealthAllergyFood, so both fields name one
     * view.
     */
    EditText textHealthAllergy;
    EditText textHealthAllergyFood;
    EditText textHealthAllergyDrug;
    TextView textHealthBlood;
    EditText textHealthOther;
    Button buttonHealthSave;
    DoingDialog doingDialog;
    Spinner spinnerAllergy;
    /**
     * Blood-type choices in dialog order; getBloodSelected maps the shown text back to an index in
     * this array.
     */
    private String[] blood;
    /**
     * Loaded from R.array.health_chronic. Entry 0 is matched as the no-history choice, and entries
     * from 1 up become child nodes of the chronic tree.
     */
    private String[] chronic;
    private boolean[] chronicChoose;
    private boolean[] chronicChose;
    /**
     * Replaced with a new adapter each time the chronic dialog opens; every instance works on the
     * shared mDatas.
     */
    HealthChronicRecyclerAdapter healthChronicRecyclerAdapter;
    /**
     * The chronic dialog currently shown. Its confirm and cancel buttons dismiss it through this
     * field, which is assigned before the dialog can be clicked.
     */
    Dialog dialog;
    private Logger logger = Logger.getLogger(this.getClass().getName());
    /**
     * Created with the activity on the main thread, so handleMessage runs on the UI thread and may
     * touch views. Worker threads reach the UI only through it. Each message carries opt, naming
     * the request, and error, where the literal "ok" means success and any other text is a server
     * error or a stack trace.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every reply ends the loading or saving spinner, whichever request it answers.
            doingDialog.dismiss();
            try {
                Bundle bundle = msg.getData();
                if (bundle.containsKey("error")) {
                    String error = bundle.getString("error");
                    if (error.equals("ok")) {
                        if (bundle.containsKey("opt")) {
                            String opt = bundle.getString("opt");
                            if (opt.equals("health")) {
                                Toast.makeText(getApplicationContext(), "更新成功！", Toast.LENGTH_SHORT).show();
                            } else if (opt.equals("health_apply")) {
                                // The reply has just been written to the health file, so the form
                                // is filled from that file rather than from the message.
                                getLocalHealthData();
                            }
                        }
                    } else {
                        if (bundle.containsKey("opt")) {
                            String opt = bundle.getString("opt");
                            if (opt.equals("health")) {
                                DialogBuild.build(HealthInfoActivity.this, error);
                            } else if (opt.equals("health_apply")) {
                                // Loading failed, so the user chooses between the local copy, a
                                // blank form, or leaving the screen.
                                showResetDialog();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    /**
     * Any change in a watched field enables saving. This includes the spinner listener clearing
     * the allergy fields.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            enableButtonSave();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_health_info);
        // Views must be bound before listeners are set and before the load reply arrives, since
        // handleMessage writes into them.
        initViews();
        initListener();
        getNetHealthData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initViews() {
        linearBack = findViewById(R.id.health_info_return);
        linearHealthHeight = findViewById(R.id.linear_health_height);
        linearHealthWeight = findViewById(R.id.linear_health_weight);
        linearHealthBlood = findViewById(R.id.linear_health_blood);
        linearHealthDrugs = findViewById(R.id.linear_health_drugs);
        linearHealthChronic = findViewById(R.id.linear_health_chronic);
        linearHealthAllergy = findViewById(R.id.linear_health_allergy);
        linearHealthChronicOther = findViewById(R.id.linear_health_chronic_other);
        linearHealthAllergyInfo = findViewById(R.id.linear_health_allergy_info);
        textHealthHeight = findViewById(R.id.text_health_height);
        textHealthWeight = findViewById(R.id.text_health_weight);
        textHealthDrugs = findViewById(R.id.text_health_drugs);
        textHealthChronic = findViewById(R.id.text_health_chronic);
        textHealthAllergy = findViewById(R.id.text_health_allergy_food);
        textHealthBlood = findViewById(R.id.text_health_blood);
        textHealthOther = findViewById(R.id.text_health_other);
        textHealthChronicOther = findViewById(R.id.text_health_chronic_other);
        textHealthAllergyFood = findViewById(R.id.text_health_allergy_food);
        textHealthAllergyDrug = findViewById(R.id.text_health_allergy_drug);
        buttonHealthSave = findViewById(R.id.button_health_save);
        doingDialog = new DoingDialog(this);
        doingDialog.setMessage("正在加载中...");
        spinnerAllergy = findViewById(R.id.spinner_health_allergy);
        blood = new String[]{"A型RH+", "A型RH-", "B型RH+", "B型RH-", "O型RH+", "O型RH-", "AB型RH+", "AB型RH-"};
        chronic = getResources().getStringArray(R.array.health_chronic);
    }

    private void initListener() {
        linearBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        linearHealthBlood.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Preselects the entry that matches the current text, or the first entry when none
                // matches.
                new AlertDialog.Builder(HealthInfoActivity.this)
                        .setSingleChoiceItems(blood, getBloodSelected(), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // textHealthBlood is not among the watched fields, so the choice
                                // enables saving explicitly.
                                textHealthBlood.setText(blood[which]);
                                enableButtonSave();
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        linearHealthChronic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showHealthChronicDialog();
            }
        });
        buttonHealthSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same DoingDialog serves loading and saving. Its message is switched here,
                // and handleMessage dismisses it when the save reply arrives.
                doingDialog.setMessage("正在保存中...");
                doingDialog.show();
                sendHealthInfoUpdate();
            }
        });
        ArrayAdapter arrayAdapter = ArrayAdapter.createFromResource(this, R.array.health_allergy, R.layout.item_spinner);
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerAllergy.setAdapter(arrayAdapter);
        spinnerAllergy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 of R.array.health_allergy is the choice that shows the food and drug
                // fields. Any other position hides them and clears both, so a later save sends
                // only ";" for allergy. setAllergyInfo reads that string back as position 1.
                if (position == 0) {
                    linearHealthAllergyInfo.setVisibility(View.VISIBLE);
                } else {
                    linearHealthAllergyInfo.setVisibility(View.GONE);
                    textHealthAllergyDrug.setText("");
                    textHealthAllergyFood.setText("");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Called after each successful fill or blank-form start. Every call adds the same watcher
     * again; enableButtonSave ignores repeated calls because it checks isEnabled first.
     */
    private void addTextWatcher() {
        textHealthAllergyDrug.addTextChangedListener(textWatcher);
        textHealthAllergyFood.addTextChangedListener(textWatcher);
        textHealthChronicOther.addTextChangedListener(textWatcher);
        textHealthHeight.addTextChangedListener(textWatcher);
        textHealthWeight.addTextChangedListener(textWatcher);
        textHealthDrugs.addTextChangedListener(textWatcher);
        textHealthChronic.addTextChangedListener(textWatcher);
        textHealthAllergy.addTextChangedListener(textWatcher);
        textHealthOther.addTextChangedListener(textWatcher);
    }

    private void appendChronicInfo() {
        for (int i = 1; i < chronicChose.length; i++) {
            if (chronicChose[i]) {
                textHealthChronic.append(chronic[i] + ";");
            }
        }
    }

    private void getNetHealthData() {
        // Shown here and dismissed by handleMessage whatever the outcome, since every path below
        // posts exactly one message.
        doingDialog.show();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "health_apply");
                    // The account name is read from Config.Conf under the key held in
                    // R.string.app_username.
                    jsonObject.put("username", Config.Conf.getString(getString(R.string.app_username)));
                    JSONObject retJson = MainActivity.netserv.sendjson(jsonObject);
                    // A null reply throws here and is reported through the catch block, which
                    // leads to showResetDialog.
                    logger.warn(retJson.toString());
                    // Any reply that has an error key counts as failure. Otherwise the whole reply
                    // is taken as the profile record.
                    if (retJson.has("error")) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("opt", "health_apply");
                        bundle.putString("error", retJson.getString("error"));
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        String filePath = Utils.getUserFilePath();
                        String fileName = Config.healthFileName;
                        // With no user path the reply is not saved, yet ok is still posted, so the
                        // form is filled from whatever copy getLocalHealthData then finds.
                        if (filePath != null) {
                            //文件写入本地
                            FileUtils.getInstance().saveFileData(filePath, fileName, retJson.toString());
                        }
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("opt", "health_apply");
                        bundle.putString("error", "ok");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("opt", "health_apply");
                    // The stack trace becomes the error text; handleMessage treats any text other
                    // than ok as failure.
                    bundle.putString("error", Lib.getTrace(e));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    private void getLocalHealthData() {
        // Reads the copy saved by getNetHealthData or sendHealthInfoUpdate. Its keys are height,
        // weight, blood, drugs, chronic, allergy and other.
        String response = FileUtils.getInstance().getFileData(Utils.getUserFilePath(), Config.healthFileName);
        try {
            logger.warn(response);
            if (response != null && !TextUtils.isEmpty(response)) {
                // Each getString throws if its key is missing. The fields set so far stay filled,
                // the rest are left unchanged, and the catch shows a failure toast.
                JSONObject jsonObject = new JSONObject(response);
                textHealthHeight.setText(jsonObject.getString("height"));
                textHealthWeight.setText(jsonObject.getString("weight"));
                textHealthBlood.setText(jsonObject.getString("blood"));
                textHealthDrugs.setText(jsonObject.getString("drugs"));
                initDatas(jsonObject.getString("chronic"));
                setAllergyInfo(jsonObject.getString("allergy"));
                textHealthOther.setText(jsonObject.getString("other"));
            }
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
            Toast.makeText(getApplicationContext(), "获取数据失败！", Toast.LENGTH_SHORT).show();
        }
        // Runs even after a failure or an empty file, so the form stays editable and saving can
        // still be enabled.
        addTextWatcher();
    }

    private void setChronicChose(String string) {
        textHealthChronic.setText("");
        if (!string.contains(chronic[0])) {
            //第一个选项，即无既往病史为false
            chronicChoose[0] = false;
            for (int i = 1; i < chronicChoose.length; i++) {
                chronicChoose[i] = string.contains(chronic[i]);
                if (chronicChoose[i]) {
                    textHealthChronic.append(chronic[i] + ";");
                }
            }
        } else {
            //第一个选项，即无既往病史为选中
            chronicChoose[0] = true;
            Arrays.fill(chronicChoose, 1, chronicChoose.length, false);
            textHealthChronic.setText(chronic[0]);
        }
        //最后一个选项为false隐藏linearHealthChronicOther
        if (chronicChoose[chronicChoose.length - 1]) {
            linearHealthChronicOther.setVisibility(View.VISIBLE);
            textHealthChronicOther.setText(string.substring(string.indexOf(chronic[chronic.length - 1] + ";"), string.lastIndexOf(";")).replace(chronic[chronic.length - 1] + ";", ""));
        } else {
            linearHealthChronicOther.setVisibility(View.GONE);
        }
        System.arraycopy(chronicChoose, 0, chronicChose, 0, chronicChoose.length);
    }

    /**
     * Splits the saved allergy string at its first ';' into food and drug text: "egg;penicillin"
     * gives food "egg" and drug "penicillin". A string of at most one character, such as the ";"
     * saved when both fields are empty, selects spinner position 1 instead. A longer string
     * without ';' makes substring throw, which getLocalHealthData catches.
     */
    private void setAllergyInfo(String string) {
        if (string.length() > 1) {
            spinnerAllergy.setSelection(0);
            textHealthAllergyFood.setText(string.substring(0, string.indexOf(";")));
            textHealthAllergyDrug.setText(string.substring(string.indexOf(";")).replace(";", ""));
        } else {
            spinnerAllergy.setSelection(1);
        }
    }

    /**
     * Posts the form as opt "health" from a worker thread. The saving spinner shown by the click
     * handler is dismissed when the reply message arrives.
     */
    private void sendHealthInfoUpdate() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("opt", "health");
                    jsonObject.put("username", Config.Conf.getString(getString(R.string.app_username)));
                    jsonObject.put("height", textHealthHeight.getText().toString());
                    jsonObject.put("weight", textHealthWeight.getText().toString());
                    jsonObject.put("blood", textHealthBlood.getText().toString());
                    jsonObject.put("drugs", textHealthDrugs.getText().toString());
                    // Chronic is the summary text, plus the other-text field, plus ';'. Writing
                    // the R.string.chronic_other text as OTHER and with the other-text field
                    // empty, a summary of "A;OTHER;cough;" is sent as "A;OTHER;cough;;".
                    jsonObject.put("chronic", textHealthChronic.getText().toString() + textHealthChronicOther.getText().toString() + ";");
                    // Always food + ";" + drug, the layout that setAllergyInfo splits at the first
                    // ';'.
                    jsonObject.put("allergy", textHealthAllergyFood.getText().toString() + ";" + textHealthAllergyDrug.getText().toString());
                    jsonObject.put("other", textHealthOther.getText().toString());
                    JSONObject retJson = MainActivity.netserv.sendjson(jsonObject);
                    logger.warn(retJson.toString());
                    if (retJson.has("error")) {
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("opt", "health");
                        bundle.putString("error", retJson.getString("error"));
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    } else {
                        String filePath = Utils.getUserFilePath();
                        String fileName = Config.healthFileName;
                        // The request, not the reply, becomes the local copy, so a later local
                        // load shows exactly what was sent.
                        FileUtils.getInstance().saveFileData(filePath, fileName, jsonObject.toString());
                        Message msg = new Message();
                        Bundle bundle = new Bundle();
                        bundle.putString("opt", "health");
                        bundle.putString("error", "ok");
                        msg.setData(bundle);
                        handler.sendMessage(msg);
                    }
                } catch (Exception e) {
                    Message msg = new Message();
                    Bundle bundle = new Bundle();
                    bundle.putString("opt", "health");
                    bundle.putString("error", Lib.getTrace(e));
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Confirm loads the local copy when the file existed at the moment the dialog was built, else
     * lets the blank form be edited, with an unticked chronic tree. Cancel closes the whole screen.
     */
    private void showResetDialog() {
        try {
            File file = new File(Utils.getUserFilePath(), Config.healthFileName);
            String mes = "未获取到服务器数据且无本地备份，是否重新填写提交？";
            boolean isExist = file.exists();
            if (isExist) {
                mes = "未获取到服务器数据，检测到存在本地数据，是否显示本地数据？";
            }
            JSONObject jsonObject = new JSONObject();
            // The dialog is described as JSON passed to DialogBuild.build, with hascancel asking
            // for a cancel choice alongside confirm.
            jsonObject.put("status", "warn");
            jsonObject.put("content", mes);
            jsonObject.put("hascancel", true);
            StatusDialog statusDialog = DialogBuild.build(this, jsonObject);
            statusDialog.SetInterface(new DialogBuildInterface() {
                @Override
                public void exec_ok(JSONObject jsonObject) {
                    if (isExist) {
                        getLocalHealthData();
                    } else {
                        // Empty input builds the tree with nothing ticked and clears the chronic
                        // summary.
                        initDatas("");
                        addTextWatcher();
                    }
                }

                @Override
                public void exec_cancel(JSONObject jsonObject) {
                    HealthInfoActivity.this.finish();
                }
            });
            statusDialog.SetCancleName("取消");
            statusDialog.SetConfirmName("确定");
            statusDialog.show();
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
    }

    /**
     * Only the first call after the button was disabled changes anything. No code here disables it
     * again, so the button stays enabled once any field changes.
     */
    private void enableButtonSave() {
        if (!buttonHealthSave.isEnabled()) {
            buttonHealthSave.setEnabled(true);
            buttonHealthSave.setTextColor(ContextCompat.getColor(this, R.color.white));
        }
    }

    private String getFilePath() {
        String filePath = null;
        try {
            filePath = Config.storage + File.separator + Config.user + File.separator + Config.Conf.getString("uuid");
        } catch (Exception e) {
            logger.warn(Lib.getTrace(e));
        }
        return filePath;
    }

    /**
     * Returns the index whose entry equals the shown blood text, or 0 when none does (for an empty
     * field, say), so the first type is preselected.
     */
    private int getBloodSelected() {
        for (int i = 0; i < blood.length; i++) {
            if (textHealthBlood.getText().toString().equals(blood[i])) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Builds a fresh dialog on each opening over the shared mDatas, so whatever check state its
     * Node objects hold is shown again until initDatas rebuilds them.
     */
    private void showHealthChronicDialog() {
        View view = LayoutInflater.from(HealthInfoActivity.this).inflate(R.layout.dialog_health_chronic, null);
        TextView buttonConfirm = view.findViewById(R.id.health_chronic_confirm);
        TextView buttonCancel = view.findViewById(R.id.health_chronic_cancel);
        buttonConfirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm overwrites the summary text. Once watchers are attached, the watcher on
                // textHealthChronic then enables saving.
                String result = getCheckedChronicInfo();
                logger.warn(result);
                textHealthChronic.setText(result);
                dialog.dismiss();
            }
        });
        buttonCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        initTestInfo(view);
        dialog = new Dialog(HealthInfoActivity.this);
        dialog.setCancelable(true);
        dialog.show();
        // The inflated view is set on the dialog's window after show().
        dialog.getWindow().setContentView(view);
    }

    /**
     * Flat list of tree nodes filled by initDatas: root id 1 for no history, root id 2 for
     * previous history, then one child per chronic entry from index 1, with ids from 3 upward and
     * parent 2.
     */
    List<Node> mDatas = new ArrayList<>();

    /**
     * 初始化既往病史列表
     */
    private void initTestInfo(View view) {
        RecyclerView recyclerView = view.findViewById(R.id.health_chronic_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // chronicOther is exchanged with the adapter through this listener. The adapter passes
        // edited other-text to getChronicOtherText and reads the current value from
        // setChronicOtherText.
        healthChronicRecyclerAdapter = new HealthChronicRecyclerAdapter(recyclerView, this, mDatas, 1,
                R.drawable.tree_ex, R.drawable.tree_ec);
        healthChronicRecyclerAdapter.setListener(new HealthChronicRecyclerAdapter.ChronicOtherListener() {
            @Override
            public void getChronicOtherText(String string) {
                chronicOther = string;
            }

            @Override
            public String setChronicOtherText() {
                return chronicOther;
            }
        });
        recyclerView.setAdapter(healthChronicRecyclerAdapter);
    }

    /**
     * Rebuilds mDatas from a saved chronic string and sets the summary text. Matching uses
     * contains, so any name that appears anywhere in the string, even inside the other-text, ticks
     * its node. Ticking any child also ticks node 2.
     */
    private void initDatas(String chronicInfo) {
        mDatas.clear();
        Node root = new Node<>("1", "-1", "无既往病史");
        // A string holding the no-history entry is shown with every ';' removed and ticks root 1.
        // Children below are still ticked if their names also appear.
        if (chronicInfo.contains(chronic[0])) {
            root.setCheck(true);
            textHealthChronic.setText(chronicInfo.replace(";",""));
        } else if (TextUtils.isEmpty(chronicInfo)) {
            textHealthChronic.setText("");
        } else {
            // Drops everything after the final ';': "A;OTHER;cough;;" shows as "A;OTHER;cough;". A
            // non-empty string with no ';' makes substring throw.
            textHealthChronic.setText(chronicInfo.substring(0, chronicInfo.lastIndexOf(";")));
        }
        mDatas.add(root);
        Node sub = new Node<>("2", "-1", "既往病史");
        mDatas.add(sub);
        for (int i = 1; i < chronic.length; i++) {
            Node node = new Node<>(String.valueOf(i + 2), "2", chronic[i]);
            if (chronicInfo.contains(chronic[i])) {
                sub.setCheck(true);
                node.setCheck(true);
            }
            mDatas.add(node);
        }
        // Takes the text from the last "OTHER;" up to the final ';', then strips the marker and
        // any ';'. For "A;OTHER;cough;;" the slice is "OTHER;cough;", so chronicOther becomes
        // "cough".
        if (chronicInfo.contains(getString(R.string.chronic_other))) {
            chronicOther = chronicInfo.substring(chronicInfo.lastIndexOf(getString(R.string.chronic_other)+";"), chronicInfo.lastIndexOf(";"))
                    .replace(getString(R.string.chronic_other)+";", "")
                    .replace(";", "");
        }
    }

    /**
     * Free text for the other entry. It keeps this default unless a loaded string mentions the
     * other entry, and it persists across dialog openings.
     */
    private String chronicOther = "无";

    /**
     * Flattens the ticked tree into the summary in mDatas order. The no-history root adds its name
     * without ';', each ticked non-root node adds its name and ';', and the other node is followed
     * by chronicOther and ';'. Ticked children A and OTHER with chronicOther "cough" give
     * "A;OTHER;cough;".
     */
    private String getCheckedChronicInfo() {
        StringBuffer stringBuffer = new StringBuffer();
        for (Node node : mDatas) {
            // Requires the name to match R.string.chronic_no_previous, so a ticked root 2 adds
            // nothing.
            if (node.isRoot() && node.isCheck() && node.getName().equals(getString(R.string.chronic_no_previous))) {
                stringBuffer.append(node.getName());
            }
            if (node.isCheck() && !node.isRoot()) {
                stringBuffer.append(node.getName() + ";");
                if (node.getName().equals(getString(R.string.chronic_other))) {
                    stringBuffer.append(chronicOther + ";");
                }
            }
        }
        return stringBuffer.toString();
    }
}
