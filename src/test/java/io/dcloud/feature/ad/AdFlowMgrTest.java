/*
 * Drives AdFlowMgr end to end under Robolectric through execute, as the page would, with the gdt
 * and csj stub networks installed. The config comes from a ConfigServer on a free local port that
 * serves stubs/config. Before each test, only the FIRST host points at that server and the cached
 * config is emptied, so rewarded loads and getAds must pull the config unless the test caches
 * RULES itself. Results arrive as callback scripts collected by the Page. await polls them for up
 * to 10 s, and the tests assert on execute's return values and on substrings of those scripts.
 */
package io.dcloud.feature.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.ad.stub.ConfigServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdFlowMgrTest {
    // Rewarded 1111111111 and feed 2222222222 come from the example's config on the server.
    private static final String RULES = "{'adpids':{'nopsp':{'gdt':'s'},'other':{'_psp_':'baidu','baidu':'s'},"
            + "'fallback':{'_psp_':'gdt,csj','csj':'s'},'noslot':{'_psp_':'gdt,csj'}}}";
    /**
     * Set once in startServer; the tests append a path to it.
     */
    private static String sServer;
    private AdExample.Page page;
    private AdFlowMgr mgr;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is then read back from the bound address.
        HttpServer server = ConfigServer.start(0, new File("stubs/config"));
        sServer = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Before
    public void setUp() {
        // Host properties and the AdSplashUtil cache are static and shared by the whole process,
        // so each test resets them. cache("") makes getUniad return null, which forces a new pull.
        hosts(sServer + "/uniad", null, null);
        cache("");
        page = new AdExample.Page();
        mgr = AdExample.newAdFlowMgr();
    }

    private static void hosts(String first, String normal, String backup) {
        String[] addresses = {first, normal, backup};
        String[] names = {"FIRST", "NORMAL", "BACKUP"};
        // A null address clears the property, so that priority has no address and ADHandler skips
        // it.
        for (int i = 0; i < 3; i++) {
            if (addresses[i] == null) {
                System.clearProperty("hostpicker." + names[i]);
            } else {
                System.setProperty("hostpicker." + names[i], addresses[i]);
            }
        }
    }

    private static void cache(String uniad) {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("uniad", uniad);
        AdSplashUtil.saveOperate(map);
    }

    private String call(String action, String... args) {
        return mgr.execute(page, action, args);
    }

    /** The first callback script to callbackId that holds every part, waiting up to 10 s for it. */
    private String await(String callbackId, String... parts) throws InterruptedException {
        // 100 rounds of 100 ms give the 10 s limit. page.scripts is a CopyOnWriteArrayList, so
        // iterating over it while callbacks arrive from other threads is allowed.
        for (int i = 0; i < 100; i++) {
            for (String script : page.scripts) {
                // The prefix includes the quoted id and the comma after it, so an id of "cb" does
                // not match a script sent to "cbr1".
                if (script.startsWith("__callback(\"" + callbackId + "\",")
                        && Arrays.stream(parts).allMatch(script::contains)) {
                    return script;
                }
            }
            Thread.sleep(100);
        }
        fail("no callback to " + callbackId + " with " + Arrays.toString(parts) + " in " + page.scripts);
        // fail throws, so this return is only there for the compiler.
        return null;
    }

    /** RewardedVideoAd and load for the adpid under uuid; the callback id is "cb" + uuid. */
    private void loadReward(String uuid, String adpid) {
        // The options use single quotes, which org.json accepts. urlCallback makes the stub
        // network verify the reward when it is shown.
        call("RewardedVideoAd", uuid, "{'adpid':'" + adpid + "','urlCallback':{'userId':'u'}}", "cb" + uuid);
        call("load", uuid);
    }

    private JSONArray getAds(int count) throws Exception {
        call("getAds", "ads", "{'adpid':'2222222222','count':" + count + ",'width':'320'}");
        String script = await("ads", "\"ads\"");
        // Cuts out the JSON object from the first '{' to the last '}' of the callback script and
        // takes its ads array.
        return new JSONObject(script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1)).getJSONArray("ads");
    }

    @Test
    public void getProvidersListsTheInstalledNetworks() throws Exception {
        // execute returns the list as JSON text and also sends it to callback p.
        assertEquals("[\"gdt\",\"csj\"]", call("getProviders", "p"));
        await("p", "[\"gdt\",\"csj\"]");
    }

    @Test
    public void loadPullsTheConfigThenTakesItFromTheCache() throws Exception {
        loadReward("r1", "1111111111");
        await("cbr1", "'evt':'load'");
        // With every host cleared, the second load can only succeed from the config cached by the
        // first.
        hosts(null, null, null);
        loadReward("r2", "1111111111");
        await("cbr2", "'evt':'load'");
    }

    @Test
    public void showPlaysTheLoadedAd() throws Exception {
        // show before any load is expected to fail with -5006 on the empty callback id, since r1
        // has no callback yet.
        call("show", "r1");
        await("", "-5006");
        loadReward("r1", "1111111111");
        await("cbr1", "'evt':'load'");
        // Either network may serve the ad, so both providers are accepted.
        assertTrue(Arrays.asList("\"gdt\"", "\"csj\"").contains(call("getProvider", "r1")));
        call("show", "r1");
        await("cbr1", "'evt':'verify','args':{'isValid':true}");
        await("cbr1", "'evt':'close','args':{'isEnded':true}");
        call("destroy", "r1");
        assertEquals("\"\"", call("getProvider", "r1"));
    }

    @Test
    public void rewardedErrors() throws Exception {
        // load for a uuid that was never created is expected to report -5001 on the empty callback
        // id.
        call("load", "none");
        await("", "'code':-5001");
        // RULES replaces the pulled config. missing has no entry, nopsp has no _psp_ list, and
        // other lists only baidu, which is not installed. noslot lists gdt and csj without slot
        // ids, so both stub networks fail with 6000 and the load reports -5005 naming both
        // failures.
        cache(RULES);
        loadReward("missing", "missing");
        await("cbmissing", "'code':-5002");
        loadReward("nopsp", "nopsp");
        await("cbnopsp", "'code':-5003");
        loadReward("other", "other");
        await("cbother", "'code':-5004");
        loadReward("noslot", "noslot");
        await("cbnoslot", "'code':-5005,'message':\"广告加载失败，请尝试重新加载 gdt:6000(slot id is empty),csj:6000(slot id is empty),\"");
    }

    @Test
    public void loadFallsBackToTheNextNetwork() throws Exception {
        cache(RULES);
        // Only csj has a slot in fallback, so csj is expected to be the provider whichever network
        // is tried first.
        loadReward("f", "fallback");
        await("cbf", "'evt':'load'");
        assertEquals("\"csj\"", call("getProvider", "f"));
    }

    @Test
    public void configServerErrorIsReportedAsHttpStatus() throws Exception {
        // ConfigServer answers 404 for /missing, which both the rewarded path and the feed path
        // are expected to report as -5007 with "http:404".
        hosts(sServer + "/missing", null, null);
        loadReward("e", "1111111111");
        await("cbe", "'code':-5007,'message':\"http:404\"");
        call("getAds", "ads", "{'adpid':'2222222222'}");
        await("ads", "{\"code\":\"-5007\",\"message\":\"http:404\"}");
    }

    @Test
    public void pullMovesOnToTheNextPriority() throws Exception {
        // FIRST answers 404 and NORMAL is unset, so the pull reaches BACKUP, which serves the
        // config.
        hosts(sServer + "/missing", null, sServer + "/uniad");
        loadReward("b", "1111111111");
        await("cbb", "'evt':'load'");
    }

    @Test
    public void reorderListPutsUnweightedTagsLast() throws Exception {
        List<String> tags = Arrays.asList("gdt", "csj", "baidu");
        // With weights gdt 0 and csj 5 the total is 5, so nextInt(5) always picks csj. After that
        // only zero weights are left, the loop stops, and gdt and baidu follow in their given
        // order. With no weights the list comes back unchanged.
        assertEquals(Arrays.asList("csj", "gdt", "baidu"),
                AdSplashUtil.reorderList(tags, "a", new JSONObject("{'gdt':0,'csj':5}"), null, false));
        assertEquals(tags, AdSplashUtil.reorderList(tags, "a", null, null, false));
    }

    @Test
    public void getAdsAnswersWithAds() throws Exception {
        JSONArray ads = getAds(2);
        assertEquals(2, ads.length());
        assertNotNull(ads.getJSONObject(0).getString("title"));
    }

    @Test
    public void feedErrors() throws Exception {
        call("getAds", "a", "{'count':1}");
        // On the feed path the error code arrives as a quoted string, unlike the numeric code on
        // the rewarded path.
        await("a", "\"code\":\"-5001\"");
        cache(RULES);
        call("getAds", "b", "{'adpid':'noslot'}");
        // The networks answer at once, in no set order.
        await("b", "\"code\":\"-5005\"", "gdt:6000(slot id is empty);", "csj:6000;");
    }

    @Test
    public void measureAndReleaseAdData() throws Exception {
        String ad = getAds(1).getJSONObject(0).toString();
        // One ad at width 320 in the stub's 16:9 sizing gives 320 * 9 / 16 = 180.
        assertEquals("\"180\"", call("measureAdHeight", "320", ad));
        call("releaseAdData", ad);
        // After releaseAdData the stub no longer keeps the ad, so measureAdHeight returns null.
        assertNull(call("measureAdHeight", "320", ad));
    }

    @Test
    public void adViewShowsTheAdAndSendsItsEvents() throws Exception {
        JSONObject ad = getAds(1).getJSONObject(0);
        call("createAdView", "u", "v", "{'width':'320px'}", "UniAdView");
        // Arguments are uuid, view uuid and callback id, matching the args[2] that AdFlowView
        // keeps.
        call("setRenderingListener", "u", "v", "render");
        call("setDownloadListener", "u", "v", "download");
        call("setDislikeListener", "u", "v", "dislike");
        call("bind", "u", "v", ad.toString());
        await("render", "\"type\":\"rendered\"");
        call("changeDownloadStatus", "u", "v");
        await("download", "\"type\":\"downloading\"");
        // The view is looked up directly in mNativeViews by its view uuid.
        AdFlowView view = (AdFlowView) mgr.mNativeViews.get("v");
        assertEquals(ad.getString("title"), ((TextView) view.getChildAt(0)).getText().toString());
        // A click on the stub's view sends the dislike event.
        view.getChildAt(0).performClick();
        await("dislike", "\"type\":\"dislike\"");
        // close is expected to remove the view and the ads bound in it, so measuring that ad
        // afterwards gives null.
        call("close", "v");
        assertNull(mgr.mNativeViews.get("v"));
        assertNull(call("measureAdHeight", "320", ad.toString()));
    }
}
