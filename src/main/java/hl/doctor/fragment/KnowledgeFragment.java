/*
 * Shows a paged list of knowledge articles with category tabs, pull-to-refresh and
 * scroll-triggered loading of further pages, and opens a tapped item in a video or web viewer.
 * Network calls run on background threads through MainActivity.netserv. Each posts a Message
 * tagged with an opt and an error string to the handler, which changes the shared knowledgeList
 * and adapter on the main thread. The usual order is that resume fetches the categories, the
 * category reply rebuilds the tabs and then fetches the first page, and scrolling to the end
 * fetches the next page using the list size as offset. The unfiltered first page is cached per
 * user in the app cache directory and read back when a list request fails.
 */
package hl.doctor.fragment;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import hl.doctor.LoginActivity;
import hl.doctor.MainActivity;
import hl.doctor.R;
import hl.doctor.chat.adapter.RecyclerViewInterface;
import hl.doctor.knowledge.KnowledgeVideoActivity;
import hl.doctor.knowledge.KnowledgeWebActivity;
import hl.doctor.knowledge.adapter.KnowledgeAdapter;
import hl.doctor.knowledge.bean.Knowledge;
import hl.doctor.lib.BaseFragment;
import hl.doctor.lib.Config;
import hl.doctor.lib.DialogBuild;
import hl.doctor.lib.Lib;
import hl.doctor.utils.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KnowledgeFragment extends BaseFragment {
    private static Logger logger = Logger.getLogger(KnowledgeFragment.class.getName());
    private RecyclerView knowledgeRecyclerView;
    private KnowledgeAdapter knowledgeAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private View noLoginView;
    private LinearLayout linearKnowledge;
    /**
     * Category sent as "type" in list requests; the empty string stands for the "全部" tab, meaning
     * no filter.
     */
    private String knowledge_type;
    private TextView textNoData;
    /**
     * Tab labels in display order, always starting with "全部", followed by the category names from
     * the server.
     */
    private List<String> knowledgeBasicList;
    private TabLayout knowTabLayout;
    /**
     * Adapter position of the last visible row, refreshed in onScrolled and compared with the item
     * count when scrolling stops.
     */
    private int lastVisibleItem = 0;
    /**
     * Page size for load-more.
     */
    private final int PAGE_COUNT = 15;
    /**
     * The one list the adapter was built on, so items must be changed in place (clear/addAll)
     * rather than replaced by a new list.
     */
    private List<Knowledge> knowledgeList;
    private Handler mMainHandler = new Handler(Looper.getMainLooper());
    //获取知识库分类线程
    private Thread thread_get_knowledge_basic;
    /**
     * Id of the current category thread; -1 once a previous thread has been dropped.
     */
    private long thread_get_knowledge_basic_id;
    /**
     * JSON text of the last category array received; it is empty until categories arrive, which
     * onRefresh uses to decide whether to fetch categories or only the list.
     */
    private String knowledge_basic_json;
    //知识库分页显示
    private int offset = 0;
    /**
     * getKnowledgeList always sends these as they stand, so a refresh or tab change reloads from
     * the first 15 items; later pages use the list size instead.
     */
    private int limit = 15;

    /**
     * True until the first tab selection, which happens while the tabs are first built in initView
     * and must not start a list request.
     */
    private boolean isFirst = true;

    LinearLayout imageBack;

    /**
     * Opens a tapped item; logged-in users always get through, while tourists are limited by a
     * persisted counter.
     */
    private RecyclerViewInterface clickListener = new RecyclerViewInterface() {
        @Override
        public void onItemClick(Object object) {
            try {
                Knowledge knowledge = (Knowledge) object;
                if (Config.isLogin) {
                    Intent intent = new Intent();

                    // Style "1" opens the video viewer; any other style, including a missing one,
                    // opens the web viewer.
                    if (!TextUtils.isEmpty(knowledge.getStyle()) && knowledge.getStyle().equals("1")) {
                        intent.setComponent(new ComponentName(KnowledgeFragment.this.getContext(), KnowledgeVideoActivity.class));
                    } else {
                        intent.setComponent(new ComponentName(KnowledgeFragment.this.getContext(), KnowledgeWebActivity.class));
                    }

                    intent.putExtra("knowledge", knowledge);
                    KnowledgeFragment.this.startActivity(intent);
                } else {
                    // The post-increment compares the old count, so counts 0 to 4 open an item
                    // (five views); at 5, 5 < 5 fails, the dialog shows and the count moves to 6
                    // without being saved.
                    if (Config.tourist_knowledge_count++ < 5) {
                        Intent intent = new Intent();
                        if (!TextUtils.isEmpty(knowledge.getStyle()) && knowledge.getStyle().equals("1")) {
                            intent.setComponent(new ComponentName(KnowledgeFragment.this.getContext(), KnowledgeVideoActivity.class));
                        } else {
                            intent.setComponent(new ComponentName(KnowledgeFragment.this.getContext(), KnowledgeWebActivity.class));
                        }
                        intent.putExtra("knowledge", knowledge);
                        KnowledgeFragment.this.startActivity(intent);
                        // The new count is written to the config after each tourist view so the
                        // limit survives a restart.
                        Config.Conf.put("knowledge_count", Config.tourist_knowledge_count);
                        Config.setConfig(KnowledgeFragment.this.getActivity());
                    } else {
                        DialogBuild.build(KnowledgeFragment.this.getContext(), "游客仅支持查看5次知识");
                    }
                }
            } catch (JSONException e) {
                // A JSONException from the steps above is logged and the tap does nothing more.
                logger.warn(Lib.getTrace(e));
            }
        }

        @Override
        public void onItemLongClick(Object object, View v) {

        }
    };

    /**
     * Receives every worker result; "error" equal to "ok" means success, and any other text is the
     * failure reason.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle data = msg.getData();

            // The spinner stops for every message, including tags that match no branch below.
            swipeRefreshLayout.setRefreshing(false);
            try {
                if (data.containsKey("error")) {
                    String error = data.getString("error");
                    if (error.equals("ok")) {
                        if (data.containsKey("opt")) {
                            String opt = data.getString("opt");
                            if (opt.equals("knowledge_apply")) {
                            } else if (opt.equals("knowledge_list")) {
                                // The worker's parsed reply (obj) replaces the adapter's list
                                // here, on the main thread, right before the notify.
                                knowledgeList.clear();
                                dealKnowledgeList((List<Knowledge>) msg.obj);
                                updateListView();
                            } else if (opt.equals("knowledge_load_more")) {
                                // The worker's parsed page (obj) is appended here, on the main
                                // thread; more may come only while a page brought some.
                                int before = knowledgeList.size();
                                dealKnowledgeList((List<Knowledge>) msg.obj);
                                knowledgeAdapter.updateList(null, knowledgeList.size() > before);
                            } else if (opt.equals("basic")) {
                                // Fresh categories redraw the tabs and then load the first page of
                                // the selected type.
                                updateKnowledgeBasicTab();
                                getKnowledgeList();
                            }
                        }
                    } else {
                        // On failure a list request falls back to the cached list, and a category
                        // request still redraws the tabs and loads the list; a failed load-more
                        // only stops the spinner.
                        logger.warn(error);
                        if (data.containsKey("opt")) {
                            String opt = data.getString("opt", "");
                            if (opt.equalsIgnoreCase("knowledge_list")) {
                                getKnowledgeListFromLocal();
                            } else if (opt.equals("basic")) {
                                updateKnowledgeBasicTab();
                                getKnowledgeList();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                logger.warn(Lib.getTrace(e));
            }
        }
    };

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_knowledge;
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        this.knowledgeList = new ArrayList<>();

        this.noLoginView = view.findViewById(R.id.fragment_include_knowledge_no_login);
        this.linearKnowledge = view.findViewById(R.id.linear_knowledge);

        Button button = view.findViewById(R.id.button_login);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivity(intent);
            }
        });

        this.textNoData = view.findViewById(R.id.text_no_data);
        // Vertical list with a divider between rows.
        this.knowledgeRecyclerView = view.findViewById(R.id.knowledge_list);
        LinearLayoutManager layout = new LinearLayoutManager(this.getContext());
        this.knowledgeRecyclerView.setLayoutManager(layout);
        this.knowledgeRecyclerView.addItemDecoration(new DividerItemDecoration(this.getContext(), DividerItemDecoration.VERTICAL));

        this.swipeRefreshLayout = view.findViewById(R.id.knowledge_swipe_refresh_layout);
        this.swipeRefreshLayout.setColorSchemeResources(android.R.color.holo_orange_light, android.R.color.holo_red_light, android.R.color.holo_blue_light, android.R.color.holo_green_light);
        this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                textNoData.setVisibility(View.GONE);
                // With categories already loaded, a pull only reloads the list; otherwise it
                // fetches categories, which then load the list.
                if (MainActivity.netserv != null) {
                    if (TextUtils.isEmpty(knowledge_basic_json)) {
                        sendKnowledgeBasic();
                    } else {
                        getKnowledgeList();
                    }
                } else {
                    // The "knowledge" tag matches no handler branch, so this only stops the
                    // spinner.
                    handler.sendMessage(getHandlerMessage("knowledge", "未连接到服务器！"));
                }
            }
        });

        this.knowledgeAdapter = new KnowledgeAdapter(this.getContext(), this.knowledgeList, clickListener);
        this.knowledgeRecyclerView.setAdapter(this.knowledgeAdapter);

        // Load-more on scroll is attached only on API 23 (M) and newer.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.knowledgeRecyclerView.setOnScrollChangeListener(new View.OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                }
            });

            this.knowledgeRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);

                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        // Without the fade tips, loading starts when the last visible position is
                        // the final item, e.g. position 15 with 16 items.
                        if (knowledgeAdapter.isFadeTips() == false && lastVisibleItem + 1 == knowledgeAdapter.getItemCount()) {
                            getMoreKnowledge();
                        }

                        // With the fade tips shown, loading starts one row earlier, at the
                        // second-last position, e.g. position 14 with 16 items.
                        if (knowledgeAdapter.isFadeTips() == true && lastVisibleItem + 2 == knowledgeAdapter.getItemCount()) {
                            getMoreKnowledge();
                        }
                    }
                }

                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    // The cast holds because the layout manager set above is a
                    // LinearLayoutManager.
                    lastVisibleItem = ((LinearLayoutManager) knowledgeRecyclerView.getLayoutManager()).findLastVisibleItemPosition();
                }
            });
        }

        // Starts unfiltered, matching the "全部" tab that is first in the list.
        this.knowledge_type = "";

        this.knowledgeBasicList = new ArrayList<String>();
        this.knowledgeBasicList.add("全部");
        knowTabLayout = view.findViewById(R.id.knowledge_tab_layout);
        knowTabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(@NonNull TabLayout.Tab tab) {
                // Adding the first tab to an empty TabLayout selects it, so this branch absorbs
                // that selection during initView without a request.
                if (isFirst) {
                    knowledge_type = "";
                } else {
                    if (tab != null && !TextUtils.isEmpty(tab.getText())) {
                        knowledge_type = tab.getText().toString().trim();
                        logger.warn(tab.getText().toString());
                        // "全部" maps back to the empty filter before the list is requested.
                        if (knowledge_type.equals("全部")) knowledge_type = "";
                        getKnowledgeList();
                    } else knowledge_type = "";
                }

                isFirst = false;
            }

            @Override
            public void onTabUnselected(@NonNull TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(@NonNull TabLayout.Tab tab) {
            }
        });

        // Builds the initial single "全部" tab; server categories replace it later.
        updateKnowledgeBasicTab();
    }


    @Override
    public void onFragmentFirstVisiable() {
        super.onFragmentFirstVisiable();
    }

    @Override
    public void onFragmentPause() {
        super.onFragmentPause();
    }

    @Override
    public void onFragmentResume() {
        super.onFragmentResume();

        // The list is shown and the login prompt hidden on every resume.
        this.linearKnowledge.setVisibility(View.VISIBLE);
        this.noLoginView.setVisibility(View.GONE);

        if (MainActivity.netserv != null) {
            // Categories, and then the list, are fetched only while the list holds at most one
            // item, so returning to a filled list keeps it.
            if (this.knowledgeList.size() <= 1) {
                this.sendKnowledgeBasic();
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Requests the category list on a new thread; the reply goes to dealKnowledgeBasic or, on
     * failure, to the handler as a "basic" error.
     */
    public void sendKnowledgeBasic() {
        this.swipeRefreshLayout.setRefreshing(true);

        // A running request is interrupted and replaced, so only the newest thread is tracked.
        if (this.thread_get_knowledge_basic != null) {
            this.thread_get_knowledge_basic.interrupt();
            this.thread_get_knowledge_basic = null;
            this.thread_get_knowledge_basic_id = -1;
        }

        this.thread_get_knowledge_basic = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject sendInfo = new JSONObject();
                    sendInfo.put("opt", "basic");
                    if (MainActivity.netserv != null) {
                        JSONObject jsonObject = MainActivity.netserv.sendjson(sendInfo);
                        if (jsonObject != null) {
                            // A reply containing "error" is passed on as a failed "basic" message
                            // with the server's text.
                            if (jsonObject.has("error")) {
                                handler.sendMessage(getHandlerMessage("basic", jsonObject.getString("error")));
                            } else {
                                dealKnowledgeBasic(jsonObject);
                            }
                        } else {
                            // A null reply counts as a failed category request.
                            handler.sendMessage(getHandlerMessage("basic", "获取知识库分类失败！"));
                        }
                    } else {
                        handler.sendMessage(getHandlerMessage("basic", "未连接到服务器！"));
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        });
        this.thread_get_knowledge_basic_id = this.thread_get_knowledge_basic.getId();
        this.thread_get_knowledge_basic.start();
    }

    /**
     * Rebuilds the category list from the reply's "data" array on the worker thread, then tells
     * the handler to redraw the tabs.
     */
    private void dealKnowledgeBasic(JSONObject jsonObject) throws Exception {
        if (jsonObject.has("data")) {
            // If the array text equals the last one received, the tabs are kept as they are and
            // only the "ok" message is sent, which still triggers a list reload.
            if (!TextUtils.isEmpty(knowledge_basic_json) && knowledge_basic_json.equals(jsonObject.getJSONArray("data").toString())) {
                this.handler.sendMessage(this.getHandlerMessage("basic", "ok"));
            } else {
                knowledge_basic_json = jsonObject.getJSONArray("data").toString();
                this.knowledgeBasicList.clear();
                this.knowledgeBasicList.add("全部");
                logger.warn(jsonObject.toString());
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                // Entries without a name or with an empty name are skipped, so tab order follows
                // the array minus those entries.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject _one = jsonArray.getJSONObject(i);
                    if (_one.has("name") && !TextUtils.isEmpty(_one.getString("name"))) {
                        this.knowledgeBasicList.add(_one.getString("name"));
                    }
                }
                this.handler.sendMessage(this.getHandlerMessage("basic", "ok"));
            }
        } else {
            this.handler.sendMessage(this.getHandlerMessage("未查询到知识库内容分类！"));
        }
    }

    /**
     * Returns the items at positions firstIndex up to lastIndex - 1 that exist; e.g. with 20
     * items, (15, 30) gives the 5 items at positions 15 to 19.
     */
    private List<Knowledge> getDatas(int firstIndex, int lastIndex) {
        List<Knowledge> resList = new ArrayList<>();
        for (int i = firstIndex; i < lastIndex; i++) {
            if (i < this.knowledgeList.size()) {
                resList.add(this.knowledgeList.get(i));
            }
        }
        return resList;
    }


    /**
     * An empty range or a range past the end tells the adapter there is no more; otherwise the
     * slice is handed over with more still possible.
     */
    private void updateRecyclerView(int fromIndex, int toIndex) {
        if (fromIndex == toIndex) {
            this.knowledgeAdapter.updateList(null, false);
        } else {
            List<Knowledge> newDatas = getDatas(fromIndex, toIndex);
            if (newDatas.size() > 0)
                this.knowledgeAdapter.updateList(newDatas, true);
            else this.knowledgeAdapter.updateList(null, false);
        }
    }

    /**
     * Replaces every tab with one per category, tagged by its index; an empty or null list leaves
     * the current tabs.
     */
    private void updateKnowledgeBasicTab() {
        if (this.knowledgeBasicList != null && this.knowledgeBasicList.size() > 0) {
            this.knowTabLayout.removeAllTabs();
            for (int i = 0; i < this.knowledgeBasicList.size(); i++) {
                this.knowTabLayout.addTab(this.knowTabLayout.newTab().setTag(i).setText(this.knowledgeBasicList.get(i)));
            }
        }
    }

    /**
     * Runs the notify on the UI thread, immediately when already called there.
     */
    private void updateListView() {
        this.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                knowledgeAdapter.notifyDataSetChanged();
            }
        });
    }


    private Thread thread_get_knowledge_list;
    private long thread_get_knowledge_list_id;

    /**
     * Loads the first page for the current type on a new thread, replacing any list request still
     * running.
     */
    public void getKnowledgeList() {
        this.swipeRefreshLayout.setRefreshing(true);
        if (this.thread_get_knowledge_list != null) {
            this.thread_get_knowledge_list.interrupt();
            this.thread_get_knowledge_list = null;
            this.thread_get_knowledge_list_id = -1;
        }
        this.thread_get_knowledge_list = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject sendInfo = new JSONObject();
                    sendInfo.put("opt", "knowledge");
                    // Username defaults to an empty string when no one is logged in.
                    sendInfo.put("username", Config.getLoginInfo("username", String.class, ""));
                    sendInfo.put("type", knowledge_type);
                    sendInfo.put("offset", offset);
                    sendInfo.put("limit", limit);

                    JSONObject retJson = MainActivity.netserv.sendjson(sendInfo);
                    if (retJson.has("error")) {
                        handler.sendMessage(getHandlerMessage("knowledge_list", retJson.getString("error")));
                    } else {
                        // The reply is parsed here and swapped in by the handler, so a failed
                        // request keeps the current items.
                        Message done = getHandlerMessage("knowledge_list", "ok");
                        done.obj = parseKnowledgeList(retJson);
                        handler.sendMessage(done);

                        // Only the unfiltered "全部" list is cached, under the current username. A
                        // failed save is only logged, so the list just shown stays.
                        if (knowledge_type.equals("")) {
                            logger.warn("save knowledge list info");
                            try {
                                saveKnowledgeListInfo(retJson);
                            } catch (Exception e) {
                                logger.warn(Lib.getTrace(e));
                            }
                        }
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                    // No connection or an unreadable reply: the handler stops the spinner and
                    // falls back to the cached list.
                    handler.sendMessage(getHandlerMessage("knowledge_list", Lib.getTrace(e)));
                }
            }
        });
        this.thread_get_knowledge_list_id = this.thread_get_knowledge_list.getId();
        this.thread_get_knowledge_list.start();
    }

    /**
     * Requests the next page on a new thread; the handler appends it, and failures are only logged
     * or, for a server error, merely stop the spinner.
     */
    private void getMoreKnowledge() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject sendInfo = new JSONObject();
                    sendInfo.put("opt", "knowledge");
                    sendInfo.put("username", Config.getLoginInfo("username", String.class, ""));
                    sendInfo.put("type", knowledge_type);
                    // The current item count is the offset, e.g. 15 items on screen ask for items
                    // 15 to 29.
                    sendInfo.put("offset", knowledgeList.size());
                    sendInfo.put("limit", PAGE_COUNT);

                    JSONObject retJson = MainActivity.netserv.sendjson(sendInfo);
                    if (retJson.has("error")) {
                        handler.sendMessage(getHandlerMessage("knowledge_load_more", retJson.getString("error")));
                    } else {
                        Message done = getHandlerMessage("knowledge_load_more", "ok");
                        done.obj = parseKnowledgeList(retJson);
                        handler.sendMessage(done);
                    }
                } catch (Exception e) {
                    logger.warn(Lib.getTrace(e));
                }
            }
        }).start();
    }

    /**
     * Turns the reply's "data" into Knowledge items without touching the shared list, so it can
     * run on a worker thread.
     */
    private List<Knowledge> parseKnowledgeList(JSONObject retJson) throws Exception {
        List<Knowledge> page = new ArrayList<>();
        // "data" is a JSON array, or a string holding one. Escaped quotes, backslashes and
        // unicode escapes in its values are read as JSON defines them.
        String data = retJson.getString("data");
        JSONArray jsonArray = new JSONArray(data);
        for (int i = 0; i < jsonArray.length(); i++) {
            // Any element that is not a JSON object throws, and the whole page is lost.
            JSONObject json = jsonArray.getJSONObject(i);

            Knowledge knowledge = new Knowledge();

            // Absent keys leave the matching Knowledge field unset.
            if (json.has("author")) knowledge.setAuthor(json.getString("author"));
            if (json.has("title")) knowledge.setTitle(json.getString("title"));
            if (json.has("time")) knowledge.setTime(json.getString("time"));
            if (json.has("fileid")) knowledge.setId(json.getString("fileid"));
            if (json.has("type")) knowledge.setType(json.getString("type"));
            if (json.has("picture")) knowledge.setImage(json.getString("picture"));
            if (json.has("style")) knowledge.setStyle(json.getString("style"));

            page.add(knowledge);
        }
        return page;
    }

    /**
     * Main thread only: appends a parsed page to the adapter's list.
     */
    private void dealKnowledgeList(List<Knowledge> page) {
        this.knowledgeList.addAll(page);
        // A total below one page means the server has nothing further, e.g. 9 items in the first
        // reply turn load-more off; with 15 items or more the flag is left as it was.
        if (this.knowledgeList.size() < PAGE_COUNT) this.knowledgeAdapter.setHasMore(false);
    }

    /**
     * 知识库分类信息保存到本地
     */
    private void saveKnowledgeBasicInfo(JSONObject jsonObject) throws Exception {
        // The categories are stored at cacheDir/knowledgeCache/knowledgeBasicCache, wrapped with
        // the save time.
        File file = new File(getContext().getCacheDir().getPath() + File.separator + Config.knowledgeCache + File.separator + Config.knowledgeBasicCache);
        // mkdir creates only the last folder, which works because the cache directory itself
        // already exists.
        if (!file.getParentFile().exists()) file.getParentFile().mkdir();
        if (!file.exists()) file.createNewFile();

        // FileWriter truncates, so each save replaces the previous cache; toString() writes the
        // wrapper on one line, which readers fetch with a single readLine().
        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
        JSONObject basicCache = new JSONObject();
        basicCache.put("time", Utils.getNowTime());
        basicCache.put("cache", jsonObject);
        bufferedWriter.write(basicCache.toString());

        bufferedWriter.flush();
        bufferedWriter.close();
    }

    /**
     * Feeds the cached category reply through the same path as a server reply, then redraws the
     * tabs.
     */
    private void getKnowledgeBasicFromLocal() throws Exception {
        JSONObject jsonObject = getKnowledgeBasic();
        if (jsonObject != null) {
            // The cached object is the full reply, so it must still hold "data" for
            // dealKnowledgeBasic to add categories.
            JSONObject data = jsonObject.getJSONObject("cache");
            this.knowledgeBasicList.clear();
            this.dealKnowledgeBasic(data);
        }
        this.updateKnowledgeBasicTab();
    }

    private JSONObject getKnowledgeBasic() throws Exception {
        // Same path as saveKnowledgeBasicInfo; a missing file means no cache and yields null.
        File file = new File(getContext().getCacheDir().getPath() + File.separator + Config.knowledgeCache + File.separator, Config.knowledgeBasicCache);
        if (!file.exists()) return null;

        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        // Only the first line is read, matching the single-line write.
        String data = bufferedReader.readLine();
        JSONObject jsonObject = new JSONObject(data);

        bufferedReader.close();

        return jsonObject;
    }

    /**
     * 知识文档列表保存本地
     */
    private void saveKnowledgeListInfo(JSONObject jsonObject) throws Exception {
        // The list cache is kept per user; with no login it goes under a "tourist" folder, and
        // each save overwrites the last one.
        File file = new File(getContext().getCacheDir().getPath() + File.separator + Config.getLoginInfo("username", String.class, "tourist") + File.separator, Config.knowledgeListCache);
        if (!file.getParentFile().exists()) file.getParentFile().mkdir();
        if (!file.exists()) file.createNewFile();

        BufferedWriter bufferedWriter = new BufferedWriter(new FileWriter(file));
        JSONObject chatListCache = new JSONObject();
        chatListCache.put("time", Utils.getNowTime());
        chatListCache.put("cache", jsonObject);
        bufferedWriter.write(chatListCache.toString());

        bufferedWriter.flush();
        bufferedWriter.close();
    }

    /**
     * Replaces the list with the cached unfiltered page via the same parser as a live reply;
     * without a cache file the current items stay and are only redrawn.
     */
    private void getKnowledgeListFromLocal() throws Exception {
        JSONObject jsonObject = this.getKnowledgeListCache();
        if (jsonObject != null) {
            JSONObject data = jsonObject.getJSONObject("cache");
            // Clearing first keeps cached items from being appended to whatever was shown before.
            this.knowledgeList.clear();
            this.dealKnowledgeList(this.parseKnowledgeList(data));
        }
        this.updateListView();
    }

    /**
     * Reads the per-user list cache written by saveKnowledgeListInfo.
     */
    private JSONObject getKnowledgeListCache() throws Exception {
        File file = new File(this.getContext().getCacheDir().getPath() + File.separator + Config.getLoginInfo("username", String.class, "tourist") + File.separator, Config.knowledgeListCache);
        if (!file.exists()) return null;

        BufferedReader bufferedReader = new BufferedReader(new FileReader(file));
        String data = bufferedReader.readLine();
        // An empty file counts as no cache rather than an unreadable one.
        if (data == null || data.length() <= 0) {
            bufferedReader.close();
            return null;
        }
        JSONObject jsonObject = new JSONObject(data);

        bufferedReader.close();

        return jsonObject;
    }
}
