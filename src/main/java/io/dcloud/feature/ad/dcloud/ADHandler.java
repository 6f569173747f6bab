/*
 * Fetches the app's ad config over HTTP on a ThreadPool thread. pull sorts a copy of the hosts
 * into ascending priority order, which is the enum's declaration order. It then asks each host's
 * address with appid as the query, and the first 200 reply, parsed as JSON, goes to
 * receiver.onReceiver and ends the loop. Hosts with no address are skipped, and a non-200 code or
 * an exception moves on to the next host. When none succeeds, onError gets "pull" and a reason.
 */
package io.dcloud.feature.ad.dcloud;

import android.content.Context;

import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.hostpicker.HostPicker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** Pulls the app's ad config from the ad config server. */
public class ADHandler {
    /**
     * Used for both the connect and the read timeout, in milliseconds, so each host can hold the
     * loop for about 10 s per phase.
     */
    private static final int TIMEOUT = 10000;

    /**
     * Off the calling thread, asks the hosts in priority order until one answers 200, and hands its
     * JSON to the receiver.
     */
    public static void pull(Context context, String appid, boolean b, List<HostPicker.Host> hosts, IADReceiver receiver) {
        // Sorting a copy leaves the caller's list in its own order.
        List<HostPicker.Host> ordered = new ArrayList<HostPicker.Host>(hosts);
        ordered.sort((h1, h2) -> h1.getPriority().compareTo(h2.getPriority()));
        ThreadPool.self().addThreadTask(new Runnable() {
            @Override
            public void run() {
                String status = null;
                String failure = "no host";
                for (HostPicker.Host host : ordered) {
                    String address = host.getAddress();
                    if (address == null) {
                        continue;
                    }
                    JSONObject response = null;
                    try {
                        URL url = new URL(address + "?appid=" + URLEncoder.encode(appid, "UTF-8"));
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(TIMEOUT);
                        connection.setReadTimeout(TIMEOUT);
                        int code = connection.getResponseCode();
                        if (code != HttpURLConnection.HTTP_OK) {
                            // status keeps the latest non-200 code, and it wins over any exception
                            // message in the final onError. For example, a 404 from one host and a
                            // refused connection on the next report "404".
                            status = String.valueOf(code);
                            continue;
                        }
                        try (InputStream in = connection.getInputStream()) {
                            response = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                        }
                    } catch (Exception e) {
                        // String.valueOf turns a null message into "null".
                        failure = String.valueOf(e.getMessage());
                        continue;
                    }
                    // This call is outside the try, so an exception thrown by the receiver is not
                    // caught here and no further host is tried.
                    receiver.onReceiver(response);
                    return;
                }
                receiver.onError("pull", status != null ? status : failure);
            }
        });
    }
}
