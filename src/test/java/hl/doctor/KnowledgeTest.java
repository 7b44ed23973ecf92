/*
 * Robolectric tests that drive the knowledge tab of MainActivity against the test server from
 * AppTest, plus the withdrawal history list, which pages the same way. A member is added and
 * logged in from the saved login. The tests wait for the service and the server connection, then
 * select main tab 1. The helpers read only what is on screen: the category tab texts, the titles
 * of the laid-out rows, the row count without the footer, and the footer's text. Fetches are
 * asynchronous, so each check polls with waitUntil before it asserts.
 */
package hl.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;

import hl.doctor.knowledge.KnowledgeVideoActivity;
import hl.doctor.knowledge.KnowledgeWebActivity;
import hl.doctor.lib.Config;
import hl.doctor.lib.services.NetServ;
import hl.doctor.me.WithDrawHistoryActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Knowledge tab jobs: categories, list per category, more, refresh, cache, know_add, opening, the visitor limit. */
@org.robolectric.annotation.Config(qualifiers = "h1000dp") // a tall phone: every row of a short list on screen
public class KnowledgeTest extends AppTest {
    /**
     * Used as the username and as the folder under the cache directory where the cache test looks
     * for the saved list.
     */
    private static final String ME = "13900000144";
    /**
     * The five titles expected under the all-items category before the tests add any, in the order
     * the list shows them.
     */
    private static final List<String> ALL = List.of("心肺复苏的基本步骤", "AED的使用方法", "烫伤的紧急处理", "夏季如何预防中暑", "心肺复苏演示视频");

    /**
     * Set by knowledgeTab, autoLogin or follow; current() is compared with it to tell that a child
     * activity has closed.
     */
    private MainActivity main;

    /** A member logged in (saved login), on the knowledge tab once the connection is up. */
    private View knowledgeTab() throws Exception {
        // The member must exist on the server before autoLogin, or the saved login has nothing to
        // log into.
        addMember(ME, "pw", "周四");
        main = autoLogin(ME, "pw");
        // Waits for both the bound service and the server seeing the member online, so the tab's
        // first fetch goes over a live connection.
        assertTrue(waitUntil(() -> MainActivity.netserv != null && server.isOnline(ME), 10000));
        return openTab();
    }

    private View openTab() {
        ((TabLayout) main.findViewById(R.id.main_tab_layout)).getTabAt(1).select();
        return main.knowledgeFragment.getView();
    }

    private static List<String> tabNames(View page) {
        TabLayout t = page.findViewById(R.id.knowledge_tab_layout);
        List<String> out = new ArrayList<>();
        // String.valueOf turns a tab with no text into the string "null" instead of throwing.
        for (int i = 0; i < t.getTabCount(); i++) out.add(String.valueOf(t.getTabAt(i).getText()));
        return out;
    }

    /** The titles of the rows on screen, in order. */
    private static List<String> titles(View page) {
        RecyclerView rv = page.findViewById(R.id.knowledge_list);
        List<String> out = new ArrayList<>();
        // Only attached children are walked, so rows scrolled off screen are missed; the
        // tall-screen qualifier keeps a short list fully visible.
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.text_knowledge_title);
            // The footer item has no title view, so the null check skips it.
            if (t != null) out.add(t.getText().toString());
        }
        return out;
    }

    private void awaitTitles(View page, List<String> want, long ms) {
        // The wait's result is ignored on purpose: if it times out, assertEquals fails and shows
        // both lists.
        waitUntil(() -> titles(page).equals(want), ms);
        assertEquals(want, titles(page));
    }

    private static int rows(View page) {
        // The adapter's last item is the footer, so a page of 15 rows gives an item count of 16
        // and a result of 15.
        return ((RecyclerView) page.findViewById(R.id.knowledge_list)).getAdapter().getItemCount() - 1; // less the footer
    }

    private static View row(View page, String title) {
        RecyclerView rv = page.findViewById(R.id.knowledge_list);
        for (int i = 0; i < rv.getChildCount(); i++) {
            TextView t = rv.getChildAt(i).findViewById(R.id.text_knowledge_title);
            // Returns the clickable item container rather than the title text view.
            if (t != null && title.contentEquals(t.getText())) return rv.getChildAt(i).findViewById(R.id.linear_item_knowledge);
        }
        throw new AssertionError("no row " + title + " in " + titles(page));
    }

    private void selectCategory(View page, String name) {
        TabLayout t = page.findViewById(R.id.knowledge_tab_layout);
        // A name not among the tabs gives index -1, and getTabAt then returns null.
        t.getTabAt(tabNames(page).indexOf(name)).select();
    }

    /** The footer's text while it shows, else "". */
    private static String footer(View page) {
        return footer((RecyclerView) page.findViewById(R.id.knowledge_list));
    }

    private static String footer(RecyclerView rv) {
        // The footer sits at the last adapter position; the holder is null when that position is
        // not laid out.
        RecyclerView.ViewHolder h = rv.findViewHolderForAdapterPosition(rv.getAdapter().getItemCount() - 1);
        TextView tips = h == null ? null : h.itemView.findViewById(R.id.recycler_load_tips);
        // Returns "" in three cases: no holder is bound, the view has no tips text, or the tips
        // are not visible.
        return tips == null || tips.getVisibility() != View.VISIBLE ? "" : tips.getText().toString();
    }

    /**
     * Pull to refresh: what SwipeRefreshLayout calls when a pull ends (its spinner animation,
     * which calls back, does not run on this host).
     */
    private static void pull(View page) throws Exception {
        // Reaches the layout's private listener field by reflection, so this depends on that field
        // name in the library.
        Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(page.findViewById(R.id.knowledge_swipe_refresh_layout))).onRefresh();
    }

    @Test
    public void categoriesFilterTheListAndRowsOpenArticleOrVideo() throws Exception {
        View page = knowledgeTab();
        // The category names come from the server's basic data, and the all-items category comes
        // first.
        assertTrue("categories from basic", waitUntil(() -> tabNames(page).equals(List.of("全部", "急救技能", "常见意外", "健康生活")), 15000));
        awaitTitles(page, ALL, 15000);

        selectCategory(page, "急救技能");
        // Filtering keeps three of the five titles in their original relative order.
        awaitTitles(page, List.of("心肺复苏的基本步骤", "AED的使用方法", "心肺复苏演示视频"), 10000);
        row(page, "心肺复苏的基本步骤").performClick();
        KnowledgeWebActivity web = follow(KnowledgeWebActivity.class, 3000);
        assertEquals("心肺复苏的基本步骤", ((TextView) web.findViewById(R.id.knowledge_web_title)).getText().toString());
        // The article body arrives by a fetch and is shown through loadDataWithBaseURL, so the
        // last such call must contain text from it.
        assertTrue("the page fetched by fileid", waitUntil(() -> {
            var shown = shadowOf((WebView) web.findViewById(R.id.knowledge_web_view)).getLastLoadDataWithBaseURL();
            return shown != null && shown.data.contains("确认环境安全");
        }, 15000));
        web.findViewById(R.id.knowledge_web_return).performClick();
        assertTrue(waitUntil(() -> current() == main, 3000));

        // Matches the pause the visitor test puts before each row tap.
        pause(600);
        row(page, "心肺复苏演示视频").performClick();
        KnowledgeVideoActivity video = follow(KnowledgeVideoActivity.class, 3000);
        String uri = shadowOf((VideoView) video.findViewById(R.id.knowledge_video_view)).getVideoURIString();
        // The video URI is built from the server's HTTP port and the item's resource path.
        assertEquals("http://127.0.0.1:" + server.getHttpPort() + "/res/k0005.mp4", uri);
        String shown = dialogText();
        // Passes if no dialog is shown, or if the dialog shown does not mention video.
        assertTrue(shown, shown == null || !shown.contains("视频"));
    }

    @Test
    public void loadMoreFooterTellsWhetherMoreCame() throws Exception {
        // Adding 25 items to the 5 from ALL makes 30, exactly two full pages of 15, so a third
        // request returns nothing.
        for (int i = 1; i <= 25; i++) {
            server.addKnowledge(new JSONObject().put("type", "健康生活").put("title", "第" + i + "篇").put("author", "平台").put("style", "0"), "<p>" + i + "</p>");
        }
        View page = knowledgeTab();
        RecyclerView rv = page.findViewById(R.id.knowledge_list);
        assertTrue("a first page of 15", waitUntil(() -> rows(page) == 15 && titles(page).size() > 0, 20000));
        // Lets the first page settle before the scroll that asks for more.
        pause(1500);

        // A smooth scroll to position 15, the first page's footer, triggers the load of page two.
        rv.smoothScrollToPosition(15);
        assertTrue("a full second page", waitUntil(() -> rows(page) == 30, 15000));
        rv.scrollToPosition(30); // shows the footer without a scroll that loads more
        // Page two was full (15), so the footer keeps its loading text.
        assertTrue("more may follow a full page", waitUntil(() -> footer(page).equals("正在加载中..."), 3000));

        // Going back to 20 and smooth-scrolling to 30 reaches the footer again, and that fires the
        // third request.
        rv.scrollToPosition(20);
        pause(200);
        rv.smoothScrollToPosition(30);
        assertTrue("nothing came", waitUntil(() -> footer(page).equals("没有更多数据了"), 15000));
        // The empty third page adds no rows.
        assertEquals(30, rows(page));
    }

    /** The withdrawal history pages the same way (10 a page). */
    @Test
    public void withdrawHistoryFooterTellsWhetherMoreCame() throws Exception {
        addMember(ME, "pw", "周四");
        // Together with the invitee's paid order, this gives ME a reward that the twenty
        // withdrawals of 1 draw on.
        server.inviteReward = 100;
        try (Peer p = new Peer(server.getLongPort())) {
            String code = p.login(ME, "pw").getString("invitecode");
            p.request(new JSONObject().put("opt", "register").put("username", "13900000146").put("password", "pw")
                    .put("user", "吴五").put("type", "common").put("invitePerson", code));
            server.markPaid(server.createOrder("13900000146"));
            // Twenty withdrawals at 10 a page make exactly two full pages of history.
            for (int i = 0; i < 20; i++) p.request(new JSONObject().put("opt", "withdraw").put("withdraw", 1));
        }
        main = autoLogin(ME, "pw");
        assertTrue(waitUntil(() -> MainActivity.netserv != null && server.isOnline(ME), 10000));
        RecyclerView rv = launch(WithDrawHistoryActivity.class).findViewById(R.id.recycler_withdraw_history);
        // The first page holds 10 entries plus the footer.
        assertTrue(waitUntil(() -> rv.getAdapter().getItemCount() == 11, 10000));
        pause(1000);
        rv.smoothScrollToPosition(10);
        // The second page raises the count to 20 entries plus the footer.
        assertTrue(waitUntil(() -> rv.getAdapter().getItemCount() == 21, 10000));
        rv.smoothScrollToPosition(20);
        assertTrue("more may follow a full page", waitUntil(() -> footer(rv).equals("正在加载中..."), 3000));
        // A second smooth scroll to the same footer fires another request, which finds no entries,
        // so the footer shows the completed text.
        rv.smoothScrollToPosition(20);
        assertTrue("nothing came", waitUntil(() -> footer(rv).equals("加载完成"), 15000));
    }

    @Test
    public void knowAddPushRefreshesTheListAndBadgesTheTab() throws Exception {
        View page = knowledgeTab();
        awaitTitles(page, ALL, 20000);
        TabLayout mainTabs = main.findViewById(R.id.main_tab_layout);
        // Moving to another main tab means a push badges the knowledge tab instead of being seen
        // in place.
        mainTabs.getTabAt(2).select();
        View badge = mainTabs.getTabAt(1).getCustomView().findViewById(R.id.tab_badge);
        assertEquals(View.GONE, badge.getVisibility());

        // Adding knowledge on the server pushes a know_add to the logged-in client.
        server.addKnowledge(new JSONObject().put("type", "常见意外").put("title", "溺水的急救").put("author", "平台").put("style", "0"), "<p>溺水</p>");
        assertTrue("badge on the knowledge tab", waitUntil(() -> badge.getVisibility() == View.VISIBLE, 10000));
        // The list is refetched with the new item first, so 5 rows become 6.
        assertTrue("list refreshed", waitUntil(() -> titles(page).size() == 6 && titles(page).get(0).equals("溺水的急救"), 15000));
        openTab();
        // Opening the tab clears the badge.
        assertEquals(View.GONE, badge.getVisibility());
        // A title with double quotes checks that it survives the push and the list unchanged.
        server.addKnowledge(new JSONObject().put("type", "常见意外").put("title", "牢记\"黄金四分钟\"").put("author", "平台").put("style", "0"), "<p>4</p>");
        assertTrue("a title with quotes", waitUntil(() -> titles(page).size() == 7 && titles(page).get(0).equals("牢记\"黄金四分钟\""), 15000));
    }

    @Test
    public void cachedListShowsWhenServerFailsAndPullRefreshes() throws Exception {
        View page = knowledgeTab();
        awaitTitles(page, ALL, 20000);
        // The fetched list is written to the member's cache folder.
        assertTrue("the list saved", waitUntil(() -> new File(app.getCacheDir(), ME + "/knowledgelist.dat").exists(), 5000));
        // Closing the app lets startApp begin again from nothing, with no server.
        main.finish();
        assertTrue("the app closed", waitUntil(() -> current() == null, 3000));

        server.stop();
        startApp(); // saved login, no server
        main = follow(MainActivity.class, 20000);
        assertTrue(waitUntil(() -> MainActivity.netserv != null, 10000));
        // The fetch fails, and the titles come from the saved file.
        View offline = openTab(); // fetches, fails
        awaitTitles(offline, ALL, 20000);

        restartServer();
        // The member and a new article are put on the restarted server.
        addMember(ME, "pw", "周四");
        server.addKnowledge(new JSONObject().put("type", "常见意外").put("title", "溺水的急救").put("author", "平台").put("style", "0"), "<p>溺水</p>");
        assertTrue(waitUntil(() -> server.isOnline(ME), 20000));
        pause(1000);
        // Reconnecting alone does not refetch; only a pull does.
        assertEquals("nothing fetched until pulled", ALL, titles(offline));
        pull(offline);
        assertTrue("refreshed from the server", waitUntil(() -> titles(offline).size() == 6 && titles(offline).get(0).equals("溺水的急救"), 20000));
        // The six-title list from the pull, with the new item first.
        List<String> saved = titles(offline);
        selectCategory(offline, "急救技能");
        awaitTitles(offline, List.of("心肺复苏的基本步骤", "AED的使用方法", "心肺复苏演示视频"), 10000);
        NetServ bound = MainActivity.netserv;
        // Clearing the static service reference makes the next category switch unable to fetch.
        MainActivity.netserv = null; // the service connection lost
        selectCategory(offline, "常见意外");
        // With no service, the whole saved list shows, not just the chosen category.
        awaitTitles(offline, saved, 5000); // the cached list
        assertFalse("the spinner stops", ((SwipeRefreshLayout) offline.findViewById(R.id.knowledge_swipe_refresh_layout)).isRefreshing());
        // Restores the service for whatever runs after the test.
        MainActivity.netserv = bound;
    }

    @Test
    public void visitorOpensFiveArticlesThenIsRefused() throws Exception {
        String phone = "13900000145";
        LoginActivity login = launch(LoginActivity.class);
        assertTrue(waitUntil(() -> LoginActivity.netserv != null && !LoginActivity.netserv.isClose(), 10000));
        // Switches the login screen to the SMS visitor form if it is not already showing.
        if (login.findViewById(R.id.linear_visitor).getVisibility() != View.VISIBLE) {
            login.findViewById(R.id.text_switch_vip_visitor).performClick();
        }
        ((TextView) login.findViewById(R.id.visitor_login_username)).setText(phone);
        login.findViewById(R.id.button_get_sms_code).performClick();
        assertTrue(waitUntil(() -> "验证码已发送".equals(ShadowToast.getTextOfLatestToast()), 15000));
        ((TextView) login.findViewById(R.id.visitor_login_sms_code)).setText(server.lastSmsCode(phone));
        tap(login.findViewById(R.id.login_login));
        main = follow(MainActivity.class, 20000);
        // A visitor login leaves Config.isLogin false.
        assertTrue(!Config.isLogin && waitUntil(() -> MainActivity.netserv != null, 10000));
        View page = openTab();
        awaitTitles(page, ALL, 20000);

        // Opening the same article five times counts five views.
        for (int i = 1; i <= 5; i++) {
            pause(600);
            row(page, "烫伤的紧急处理").performClick();
            follow(KnowledgeWebActivity.class, 3000).finish();
            assertTrue(waitUntil(() -> current() == main, 3000));
        }
        File conf = new File(Environment.getExternalStorageDirectory(), Config.default_storage + "/config.ini");
        // The count is stored as JSON in config.ini under external storage.
        assertEquals("counted in the settings", 5, new JSONObject(new String(Files.readAllBytes(conf.toPath()), StandardCharsets.UTF_8)).getInt("knowledge_count"));
        pause(600);
        row(page, "烫伤的紧急处理").performClick();
        // The sixth tap shows the five-view limit dialog instead of an article.
        assertEquals("游客仅支持查看5次知识", dialogText());
        Intent last = shadowOf(app).peekNextStartedActivity();
        // A next activity may be queued, but it must not be the web article.
        assertTrue("no sixth article", last == null || !last.getComponent().getClassName().equals(KnowledgeWebActivity.class.getName()));
    }
}
