package io.dcloud.feature.ad;

import android.text.TextUtils;

import io.dcloud.common.DHInterface.IApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

/** The ad config cache, and the order in which the networks are asked. */
public class AdSplashUtil {
    /**
     * ConcurrentHashMap rejects null keys and values, so saveOperate throws on a map that holds
     * one.
     */
    private static final Map<String, String> sOperates = new ConcurrentHashMap<String, String>();
    private static final Random sRandom = new Random();

    /** Keeps the entries; "uniad" holds the config pulled from the server. */
    public static void saveOperate(HashMap<String, String> map) {
        // Entries add to or replace the cached ones and are never removed. An empty "uniad" counts
        // as no config.
        sOperates.putAll(map);
    }

    /** The cached config of each adpid, keyed by adpid, or null when nothing is cached. */
    public static JSONObject getUniad() {
        String uniad = sOperates.get("uniad");
        // A missing, empty or non-JSON config, or one without "adpids", gives null.
        if (TextUtils.isEmpty(uniad)) {
            return null;
        }
        try {
            return new JSONObject(uniad).optJSONObject("adpids");
        } catch (JSONException e) {
            return null;
        }
    }

    /** The cached config of one adpid as JSON text, or null. */
    public static String getAdpId(IApp app, String adpid) {
        JSONObject adpids = getUniad();
        JSONObject obj = adpids == null ? null : adpids.optJSONObject(adpid);
        return obj == null ? null : obj.toString();
    }

    /**
     * Orders the tags at random by their weights (tag -> weight): the heavier, the likelier to
     * come first. Tags without a positive weight follow in their given order.
     */
    public static List<String> reorderList(List<String> list, String adpid, JSONObject weights, JSONObject m, boolean b) {
        List<String> rest = new ArrayList<String>(list);
        List<String> ordered = new ArrayList<String>();
        while (true) {
            int total = 0;
            for (String tag : rest) {
                total += weight(weights, tag);
            }
            if (total <= 0) {
                break;
            }
            // r lies in [0, total). Weights are taken off in order, and the first tag that takes r
            // below zero wins. So a tag's chance is weight / total, and a zero weight is never
            // drawn. With {gdt:0, csj:5} and [gdt, csj, baidu], csj is drawn, the next total is 0,
            // and the result is [csj, gdt, baidu].
            int r = sRandom.nextInt(total);
            for (Iterator<String> iterator = rest.iterator(); iterator.hasNext(); ) {
                String tag = iterator.next();
                r -= weight(weights, tag);
                if (r < 0) {
                    ordered.add(tag);
                    iterator.remove();
                    break;
                }
            }
        }
        ordered.addAll(rest);
        return ordered;
    }

    private static int weight(JSONObject weights, String tag) {
        // Missing, non-numeric and negative weights count as 0. Null weights keep the given order.
        return weights == null ? 0 : Math.max(0, weights.optInt(tag));
    }
}
