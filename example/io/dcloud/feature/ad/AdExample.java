// The start: plays the part of the app runtime that loads this module, under Robolectric. For each
// line of the calls file (a JSON array: action, then args) it calls AdFlowMgr.execute, prints the call,
// what it returns and every callback script, and waits until the callbacks have been quiet for 2 s.
//   mvn -q test -Dtest=AdExample -Dcalls=example/calls.json -Dhostpicker.FIRST=http://127.0.0.1:8089/uniad -Dappid=example
package io.dcloud.feature.ad;

import android.app.Activity;
import android.content.Context;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.feature.ad.stub.CsjAdModule;
import io.dcloud.feature.ad.stub.GdtAdModule;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdExample {
    /** The page over an Activity: keeps and prints the scripts that it is handed. */
    public static class Page implements IWebview {
        /**
         * Callbacks can arrive on background threads while run() and the tests read this list. A
         * copy-on-write list can be iterated while it grows.
         */
        public final List<String> scripts = new CopyOnWriteArrayList<String>();
        /**
         * A real Activity, taken through create, start and resume, so views can be built on it.
         */
        private final Activity mActivity = Robolectric.buildActivity(Activity.class).setup().get();

        public Activity getActivity() {
            return mActivity;
        }

        public Context getContext() {
            return mActivity;
        }

        public IApp obtainApp() {
            return new IApp() {
                public String obtainAppId() {
                    // Read from -Dappid, "example" when it is unset.
                    return System.getProperty("appid", "example");
                }

                public String obtainAppName() {
                    return "Example";
                }
            };
        }

        /**
         * Pixels per dp, as IWebview.getScale promises.
         */
        public float getScale() {
            return mActivity.getResources().getDisplayMetrics().density;
        }

        public void executeScript(String script) {
            scripts.add(script);
            System.out.println("  callback " + script);
        }
    }

    /** Builds the module as the runtime does, with the gdt and csj networks installed. */
    public static AdFlowMgr newAdFlowMgr() {
        return new AdFlowMgr(new AbsMgr() {
            // Every event gets the same tag -> class name map, whatever its type or action. A
            // network missing here cannot be built.
            public Object processEvent(IMgr.MgrType type, int action, Object args) {
                HashMap<String, String> networks = new HashMap<String, String>();
                networks.put("gdt", GdtAdModule.class.getName());
                networks.put("csj", CsjAdModule.class.getName());
                return networks;
            }
        }, "ad");
    }

    @Test
    public void run() throws Exception {
        Page page = new Page();
        AdFlowMgr mgr = newAdFlowMgr();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (line.isBlank()) {
                continue;
            }
            JSONArray call = new JSONArray(line);
            // Element 0 is the action and the rest become strings, objects as their JSON text:
            // ["getAds","ads",{"count":2}] gives args ["ads","{\"count\":2}"]. An empty array
            // throws.
            String[] args = new String[call.length() - 1];
            for (int i = 0; i < args.length; i++) {
                args[i] = call.get(i + 1).toString();
            }
            System.out.println("call " + line);
            System.out.println("  returns " + mgr.execute(page, call.getString(0), args));
            // Waits in 2 s steps until one step adds no script, so each call takes at least 2 s.
            int seen;
            do {
                seen = page.scripts.size();
                Thread.sleep(2000);
            } while (seen != page.scripts.size());
        }
    }
}
