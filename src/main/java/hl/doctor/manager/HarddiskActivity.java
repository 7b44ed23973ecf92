/*
 * Shows the entries in Config.storage with their sizes and a total, and lets the user delete them.
 * get_files rebuilds the list field and the total label, and init_listview wraps that list in an
 * OneDirAdapter. The clean button deletes each listed entry, then calls init_listview again to
 * refresh. Entries named config.ini or Config.user are left out of both the list and the total, so
 * they are never deleted here.
 */
package hl.doctor.manager;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import hl.doctor.R;
import hl.doctor.lib.BaseActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.Lib;
import hl.doctor.manager.harddisk.OneDirAdapter;
import hl.doctor.manager.harddisk.OneDirctory;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.apache.log4j.Logger;

public class HarddiskActivity extends BaseActivity {
    private ListView files_list;
    private Logger logger = Logger.getLogger(HarddiskActivity.class);
    List<OneDirctory> list;
    /**
     * These names are skipped by get_files; because the clean button deletes only what get_files
     * listed, these entries are kept.
     */
    HashSet<String> configdirs = new HashSet<>(Arrays.asList("config.ini"));
    HashSet<String> datadirs = new HashSet<>(Arrays.asList(Config.user));

    public OneDirAdapter adapter = null;

    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_harddisk);
        super.onCreate(savedInstanceState);
        init_btn();
        init_listview();
    }

    @Override
    public void onBackPressed() {
        this.finish();
    }

    public void init_btn(){
        LinearLayout activity_return =  findViewById(R.id.activity_return);
        activity_return.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HarddiskActivity.this.finish();
            }
        });
        TextView clean_history =  findViewById(R.id.clean_history);
        clean_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    for (OneDirctory _one:list) {
                        // Entries are deleted in list order. An exception stops the loop and shows
                        // its trace in a toast, and the finally block still refreshes the list so
                        // it reflects what remains.
                        File onefile = new File(Config.storage + File.separator + _one.file_name);
                        if (onefile.isFile()){
                            onefile.delete();
                        }else{
                            Lib.FilesDelete(onefile);
                        }

                    }
                }catch (Exception e){
                    Toast.makeText(HarddiskActivity.this,Lib.getTrace(e), Toast.LENGTH_SHORT).show();
                }finally {
                    init_listview();
                }
            }
        });
    }

    public static String double2String(double size) {
        String new_file_size;
        // Thresholds are decimal while divisors are 1024-based, and strings over 8 characters are
        // cut to their first 7. For example, 10,000 bytes gives "9.765625KB", and 10,000,000 gives
        // 9.5367431640625, which is cut to "9.53674MB".
        if (size >= 10000000) {
            new_file_size = size / 1024 / 1024 + "";
            if (new_file_size.length() > 8) {
                new_file_size = new_file_size.substring(0, 7);
            }
            new_file_size += "MB";
        } else if (size >= 10000) {
            new_file_size = size / 1024 + "";
            if (new_file_size.length() > 8) {
                new_file_size = new_file_size.substring(0, 7);
            }
            new_file_size += "KB";
        } else {
            // Below 10,000 the raw double is printed, so 500 becomes "500.0B".
            new_file_size = size + "B";
        }
        return new_file_size;
    }

    private void init_listview() {
        try {
            files_list = findViewById(R.id.files_list);
            get_files();
            adapter = new OneDirAdapter(HarddiskActivity.this, R.layout.item_onedir, list);
            files_list.setAdapter(adapter);
        } catch (Exception e) {
            logger.error(Lib.getTrace(e));
        }
    }

    /**
     * Replaces the list field rather than appending to it, so each refresh starts empty and the
     * clean button sees only the latest listing.
     */
    public List<OneDirctory> get_files() {
        list = new ArrayList<>();
        double size = 0;
        File root_file = new File(Config.storage);
        File[] list_files = root_file.listFiles();
        for (File _one : list_files) {
            String filename = _one.getName();
            if (!configdirs.contains(filename) && !datadirs.contains(filename)){
                // Each kept entry's size comes from Lib.FilesSize and is also added to the running
                // total shown in history_size.
                double onesize = Lib.FilesSize(_one);
                size += onesize;
                OneDirctory oneDirctory = new OneDirctory();
                oneDirctory.file_name = filename;
                oneDirctory.file_size = onesize;
                list.add(oneDirctory);
            }
        }
        TextView history_size = findViewById(R.id.history_size);
        history_size.setText(double2String(size));
        return list;
    }
}
