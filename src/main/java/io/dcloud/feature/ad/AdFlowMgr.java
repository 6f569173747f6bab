/*
 * Runs the ad actions that script calls through execute, for rewarded video ads and for feed
 * ("flow") ads, on top of the native view handling inherited from NativeBitmapMgr. The constructor
 * loads provider modules by reflection, keyed by tag. Rewarded-ad state is kept per uuid in four
 * maps: "RewardedVideoAd" fills them, "load", "show" and "getProvider" read them, and "destroy"
 * clears them. Both load paths read the ad-slot config from AdSplashUtil.getUniad; when that is
 * empty they fetch it with ADHandler.pull, save it, and then continue. Rewarded ads try providers
 * one at a time on a background thread, while feed ads ask every ordered provider at once and
 * delay later successes so earlier-ranked providers win. Errors reach script as callbacks with
 * -5xxx codes, and the first time each code appears it is also reported on a pool thread.
 */
package io.dcloud.feature.ad;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import io.dcloud.common.DHInterface.AbsMgr;
import io.dcloud.common.DHInterface.IMgr;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.adapter.util.PermissionUtil;
import io.dcloud.common.constant.DOMException;
import io.dcloud.common.util.JSUtil;
import io.dcloud.common.util.PdrUtil;
import io.dcloud.common.util.TestUtil;
import io.dcloud.common.util.ThreadPool;
import io.dcloud.common.util.hostpicker.HostPicker;
import io.dcloud.feature.ad.dcloud.ADHandler;
import io.dcloud.feature.ad.dcloud.IADReceiver;
import io.dcloud.feature.nativeObj.NativeBitmapMgr;
import io.dcloud.feature.nativeObj.NativeView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdFlowMgr extends NativeBitmapMgr {
    /**
     * Provider modules keyed by the tag from the feature config, filled only in the constructor;
     * an entry whose class cannot be loaded or cast is skipped, so this map can be empty.
     */
    private Map<String, IADBaseModule> providerList = new HashMap<String, IADBaseModule>();
    /**
     * The adpid of each rewarded-ad uuid, set by "RewardedVideoAd" and removed by "destroy".
     */
    private Map<String, String> uuidDcloudAdIdMap = new HashMap<>();
    /**
     * The script callback id of each rewarded-ad uuid; every later event for that uuid goes to it.
     */
    private Map<String, String> uuidCallbackIdMap = new HashMap<>();
    /**
     * The module that finished loading for a uuid. The load listener writes it from another
     * thread, and "show", "getProvider" and "destroy" read it.
     */
    private Map<String, IRewardModule> loadUuidRewardMap = new HashMap<String, IRewardModule>();
    /**
     * One reward instance per provider tag for each uuid. The load listener compares the inner map
     * by identity to tell whether the uuid was destroyed or recreated while it loaded.
     */
    private Map<String, Map<String, IRewardModule>> adRewardModules = new HashMap<String, Map<String, IRewardModule>>();
    /**
     * Rewarded error codes already reported. Being a concurrent set, add returns true only once
     * per code for the life of this manager, even across threads.
     */
    private Set<Integer> codes = ConcurrentHashMap.newKeySet();
    /**
     * Feed-ad error codes already reported, kept apart from the rewarded codes and held as
     * strings.
     */
    private Set<String> flowCodes = ConcurrentHashMap.newKeySet();

    public AdFlowMgr(AbsMgr pMgr, String pName) {
        super();
        // Feature event 4 is expected to return a map from provider tag to implementing class
        // name.
        HashMap<String, String> map = (HashMap<String, String>) pMgr.processEvent(IMgr.MgrType.FeatureMgr, 4, pName);
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            try {
                Map.Entry<String, String> entry = iterator.next();
                // newInstance needs a public no-arg constructor; any exception here, including a
                // failed cast, drops only this entry.
                Class myClass = Class.forName(entry.getValue());
                providerList.put(entry.getKey(), (IADBaseModule) myClass.newInstance());
            } catch (Exception e) {
            }
        }
        // Hosts for ADHandler.pull, tried by the given FIRST, NORMAL and BACKUP priorities when no
        // config is cached.
        mThirdConfigHosts = new ArrayList<HostPicker.Host>();
        mThirdConfigHosts.add(new HostPicker.Host("YHx8eHsyJydpazkmbGtkZ31sJmZtfCZrZidpbH5tenwnfGBhemxLZ2ZuYW8="
                , HostPicker.Host.PriorityEnum.FIRST));
        mThirdConfigHosts.add(new HostPicker.Host("YHx8eHsyJydpazombGtkZ31sJmZtfCZrZidpbH5tenwnfGBhemxLZ2ZuYW8="
                , HostPicker.Host.PriorityEnum.NORMAL));
        mThirdConfigHosts.add(new HostPicker.Host("YHx8eHsyJydpbjxqO24+PCUxbG45JTxqamwlMT45PSU9OmwxbGw7aztubGomant4aXh4JmtnZSdgfHx4J2lr"
                , HostPicker.Host.PriorityEnum.BACKUP));
    }

    private List<HostPicker.Host> mThirdConfigHosts;

    /**
     * Returns a JS value string or null; most actions answer through callbacks instead. Actions
     * not handled here go to NativeBitmapMgr.
     */
    public String execute(IWebview pWebViewImpl, String action, String[] args) {
        String json = null;
        String uuid;
        JSONObject attach = null;
        String adpid = null;
        switch (action) {
            case "RewardedVideoAd":// 激励广告
                // args are uuid, options JSON and callback id. If the options fail to parse, adpid
                // stays null and is still stored, so the next "load" reports -5001.
                uuid = args[0];
                String rewardedCallbackId = args[2];
                try {
                    JSONObject options = new JSONObject(args[1]);
                    adpid = options.getString("adpid");
                    attach = options.optJSONObject("urlCallback");
                } catch (JSONException e) {

                }
                //存储当前广告的所有sdk的激励广告实例
                Map<String, IRewardModule> rewardMap = new HashMap<String, IRewardModule>();
                // Each provider is asked for a reward instance before the slot config is known.
                // They are keyed by AD_TAG so the tags later read from _psp_ find them;
                // requireRewardedAds skips a tag whose entry is null.
                for (IADBaseModule value : providerList.values()) {
                    IRewardModule iRewardModule = value.getReward(adpid, attach, pWebViewImpl.getActivity());
                    rewardMap.put(value.AD_TAG, iRewardModule);
                }
                // Calling again with the same uuid replaces the map, so a load still running on
                // the old map destroys its module instead of storing it.
                adRewardModules.put(uuid, rewardMap);
                uuidDcloudAdIdMap.put(uuid, adpid);
                uuidCallbackIdMap.put(uuid, rewardedCallbackId);
                break;
            case "load":
                uuid = args[0];
                // Depends on an earlier "RewardedVideoAd" for this uuid; without it adpid is null
                // and -5001 is sent to a null callback id.
                adpid = uuidDcloudAdIdMap.get(uuid);
                String callbackID = uuidCallbackIdMap.get(uuid);
                if (TextUtils.isEmpty(adpid)) {
                    rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5001,
                            "adpid不能为空", adpid);
                    return null;
                }
                JSONObject uniad = AdSplashUtil.getUniad();
                if(uniad!=null && uniad.length()!=0) {
                    // A missing adpid gives null here, which requireRewardedAds reports as -5002.
                    JSONObject obj = uniad.optJSONObject(adpid);
                    boolean load = requireRewardedAds(pWebViewImpl, uuid, adpid, callbackID, obj);
                    if (load) return null;
                }else {
                    // Effectively final copies, so the anonymous receiver can use them after
                    // execute returns.
                    String finalUuid = uuid;
                    String finalAdpid = adpid;
                    String finalCallbackID = callbackID;
                    // Asynchronous fetch of the config; execute returns null at once and the
                    // receiver continues the load later.
                    ADHandler.pull(pWebViewImpl.getContext(), pWebViewImpl.obtainApp().obtainAppId(), false, mThirdConfigHosts, new IADReceiver() {
                        @Override
                        public void onReceiver(JSONObject data) {
                            JSONObject json = data.optJSONObject("data");
                            if (json != null && json.has("uniad")) {
                                JSONObject uniad = json.optJSONObject("uniad");
                                if (uniad != null && uniad.length() > 0) {
                                    JSONObject adpids = uniad.optJSONObject("adpids");
                                    if (adpids != null && adpids.length() > 0) {
                                        HashMap<String, String> map = new HashMap<>();
                                        // Saves the raw uniad text so later calls find it through
                                        // getUniad without fetching again.
                                        map.put("uniad", json.optString("uniad"));
                                        AdSplashUtil.saveOperate(map);
                                        // The adpid is looked up under uniad.adpids, the same object
                                        // that the cached branch gets from AdSplashUtil.getUniad.
                                        JSONObject obj = adpids.optJSONObject(finalAdpid);
                                        requireRewardedAds(pWebViewImpl, finalUuid, finalAdpid, finalCallbackID, obj);

                                    } else {
                                        rewardCallbackMsg(pWebViewImpl, finalCallbackID, MSG_ERROR, -5002,
                                                "无效的广告位标识adpid，请使用正确的adpid", finalAdpid);
                                    }

                                } else {
                                    rewardCallbackMsg(pWebViewImpl, finalCallbackID, MSG_ERROR, -5002,
                                            "无效的广告位标识adpid，请使用正确的adpid", finalAdpid);

                                }
                            } else {
                                // A missing "data", "uniad" or "adpids" level all give the same
                                // -5002.
                                rewardCallbackMsg(pWebViewImpl, finalCallbackID, MSG_ERROR, -5002,
                                        "无效的广告位标识adpid，请使用正确的adpid", finalAdpid);

                            }

                        }

                        @Override
                        public void onError(String method, String code) {
                            // A numeric code is taken as an HTTP status, e.g. "404" becomes the
                            // message "http:404"; a non-numeric code is passed as is. Both use
                            // -5007.
                            int status = -1;
                            try {
                                status = Integer.parseInt(code);
                            } catch (Exception e) {
                            }
                            rewardCallbackMsg(pWebViewImpl, finalCallbackID, MSG_ERROR, -5007,
                                    status != -1 ? "http:" + code : code, finalAdpid);
                        }
                    });
                    return null;
                }
                break;
            case "show":
                uuid = args[0];
                adpid = uuidDcloudAdIdMap.get(uuid);
                callbackID = uuidCallbackIdMap.get(uuid);
                // Only a module whose load succeeded is stored in loadUuidRewardMap. show before a
                // successful load therefore yields -5006.
                IRewardModule module = loadUuidRewardMap.get(uuid);
                if (module != null) {//加载成功
                    module.showReward();
                } else {//广告未加载成功就show了
                    rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5006,
                            "广告没有加载成功就show了", adpid);
                }
                break;
            case "getProvider":
                uuid = args[0];
                module = loadUuidRewardMap.get(uuid);
                // Returns the loaded module's tag as a JS string, or an empty string when nothing
                // has loaded for this uuid.
                return JSUtil.wrapJsVar(module == null ? "" : module.AD_TAG, true);
            case "destroy":
                // Only the loaded instance gets destroyReward. Removing the adRewardModules entry
                // is what makes a load that finishes later destroy its module instead of storing
                // it.
                uuid = args[0];
                module = loadUuidRewardMap.get(uuid);
                if (module != null) {
                    module.destroyReward();
                }
                uuidDcloudAdIdMap.remove(uuid);
                uuidCallbackIdMap.remove(uuid);
                loadUuidRewardMap.remove(uuid);
                adRewardModules.remove(uuid);
                break;
            case "getProviders":
                // Tag order follows HashMap iteration, so it is not fixed. The list is both
                // returned and sent to callback args[0].
                JSONArray arr = new JSONArray();
                for (String key : providerList.keySet()) {
                    arr.put(key);
                }
                String callbackId = args[0];
                json = JSUtil.wrapJsVar(arr);
                JSUtil.execCallback(pWebViewImpl, callbackId, arr.toString(), JSUtil.OK, true, false);
                break;
            case "createAdView":
                // args are uuid, view uuid, style JSON and an optional type. Only "UniAdView"
                // builds a view, so the default "nativeView" creates nothing here, and an existing
                // view with the same id is kept.
                uuid = args[0];
                String viewUuid = args[1];
                String adType = "nativeView";
                JSONObject data = null;
                if (args.length > 3) {
                    adType = args[3];
                }
                try {
                    data = new JSONObject(args[2]);
                } catch (JSONException e) {
                    data = new JSONObject();
                }
                AdFlowView nativeView = null;
                if (!mNativeViews.containsKey(viewUuid)) {
                    if (adType.equals("UniAdView")) {
                        try {
                            // The height is forced to "1000px" in the style before the view is
                            // built.
                            data.put("height", "1000px");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        nativeView = new AdFlowView(pWebViewImpl.getContext(), pWebViewImpl, viewUuid, uuid, data);
                    }
                    if (nativeView != null) {
                        mNativeViews.put(nativeView.mUUID, nativeView);
                    }
                }
                break;
            case "getAds":
                // The final count is the options' "count" when present and 3 when absent; 10
                // remains only if parsing throws first. optString makes width "" when it is
                // absent.
                int count = 10;
                String width = null;
                try {
                    JSONObject options = new JSONObject(args[1]);
                    adpid = options.getString("adpid");
                    if (options.has("count")) {
                        count = options.getInt("count");
                    } else {
                        count = 3;
                    }
                    width = options.optString("width");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                String getadCallbackId = args[0];
                if (TextUtils.isEmpty(adpid)) {
                    flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5001", "adpid is empty", adpid);
                    return null;
                }
                // Unlike the rewarded path, the feed path reads its adpid config again inside
                // requireFlowAds through AdSplashUtil.getAdpId.
                uniad = AdSplashUtil.getUniad();
                if(uniad!=null && uniad.length()!=0){
                    requireFlowAds(pWebViewImpl, getadCallbackId, adpid, count, width);
                }else {
                    String finalAdpid = adpid;
                    int finalCount = count;
                    String finalWidth = width;
                    ADHandler.pull(pWebViewImpl.getContext(), pWebViewImpl.obtainApp().obtainAppId(), false, mThirdConfigHosts, new IADReceiver() {
                        @Override
                        public void onReceiver(JSONObject data) {
                            JSONObject json = data.optJSONObject("data");
                            if (json != null && json.has("uniad")) {
                                JSONObject uniad = json.optJSONObject("uniad");
                                if (uniad != null && uniad.length() > 0) {
                                    JSONObject adpids = uniad.optJSONObject("adpids");
                                    if (adpids != null && adpids.length() > 0) {
                                        HashMap<String, String> map = new HashMap<>();
                                        map.put("uniad", json.optString("uniad"));
                                        AdSplashUtil.saveOperate(map);
                                        requireFlowAds(pWebViewImpl, getadCallbackId, finalAdpid, finalCount, finalWidth);

                                    } else {
                                        flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5002", "无效的广告位标识adpid，请使用正确的adpid", finalAdpid);
                                    }
                                } else {
                                    flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5002", "无效的广告位标识adpid，请使用正确的adpid", finalAdpid);
                                }
                            } else {
                                flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5002", "无效的广告位标识adpid，请使用正确的adpid", finalAdpid);
                            }
                        }

                        @Override
                        public void onError(String method, String code) {
                            int status = -1;
                            try {
                                status = Integer.parseInt(code);
                            } catch (Exception e) {
                            }
                            flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5007", status != -1 ? "http:" + code : code, finalAdpid);
                        }
                    });
                    return null;
                }
                break;
            case "releaseAdData":
                try {
                    JSONObject jsonObject = new JSONObject(args[0]);
                    // args[0] is ad data carrying its "provider" tag; an unknown tag is ignored.
                    String provider = jsonObject.optString("provider");
                    IADBaseModule findModuleByAdClass = providerList.get(provider);
                    if (findModuleByAdClass != null) {
                        findModuleByAdClass.releaseAdData(jsonObject, null);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "measureAdHeight":
                // The value is scaled to pixels for the module and the result scaled back. With
                // args[0] 300 and scale 3, the module gets 900; if it returns 600, "200" is
                // returned. The result is null when the provider or its ads are not found.
                int height = Integer.parseInt(args[0]);
                try {
                    JSONObject jsonObject = new JSONObject(args[1]);
                    String provider = jsonObject.optString("provider");
                    IADBaseModule findModuleByAdClass = providerList.get(provider);
                    if (findModuleByAdClass != null) {
                        Object ads = findModuleByAdClass.findADs(jsonObject);
                        if (ads != null) {
                            //获取广告视图的总高度
                            int h = findModuleByAdClass.getTotalHeight(pWebViewImpl.getContext(), ads, (int) (height * pWebViewImpl.getScale()));
                            //转成dp
                            h = (int) (h / pWebViewImpl.getScale());
                            json = JSUtil.wrapJsVar(h + "", true);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case "bind":
            case "renderingBind":
                // args[1] is the view uuid and args[2] the ad JSON. If parsing fails, adClass
                // stays null and nothing happens; a missing "provider" gives "", which finds no
                // module.
                uuid = args[1];
                String adClass = null;
                JSONObject jsonObject = null;
                try {
                    jsonObject = new JSONObject(args[2]);
                    adClass = jsonObject.optString("provider");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (adClass != null) {
                    IADBaseModule findModuleByAdClass = providerList.get(adClass);
                    if (findModuleByAdClass != null) {
                        Object ads = findModuleByAdClass.findADs(jsonObject);
                        // The provider gives back the map that holds the "adid_ad" and
                        // "adid_dcloud" ids.
                        Map<String, String> adIdMap = findModuleByAdClass.findAdpIdMap(jsonObject);
                        String adpidAd = adIdMap.get("adid_ad");
                        String adpidDcloud = adIdMap.get("adid_dcloud");
                        // Assumes the view registered under this id is an AdFlowView, as
                        // createAdView registers it.
                        AdFlowView adFlowView = (AdFlowView) mNativeViews.get(uuid);
                        if (adFlowView != null) {
                            IADFlowView childView = findModuleByAdClass.createADFlowView(adFlowView, adpidAd, adpidDcloud);
                            // A child view is created on every bind, but only the first one is
                            // attached; later ones are not used.
                            if (adFlowView.getChildView() == null) {
                                adFlowView.setChildView(childView);
                            }
                            // "bind" uses the provider's own rendering; "renderingBind" is the
                            // self-rendering path.
                            if (action.equalsIgnoreCase("bind")) {//通用渲染的bind

                                adFlowView.bind(ads);
                            } else {//自渲染的renderingBind

                                adFlowView.renderingBind(ads);
                            }

                        }
                    }
                }
                break;
            case "setDownloadListener":
                uuid = args[0];
                viewUuid = args[1];
                // The view is looked up by args[1] and the full args are passed to it; a missing
                // view is ignored. The next three actions work the same way.
                AdFlowView adFlowView = (AdFlowView) mNativeViews.get(viewUuid);
                if (adFlowView != null) {
                    adFlowView.setDownloadListener(pWebViewImpl, args);
                }
                break;
            case "setRenderingListener":
                uuid = args[0];
                viewUuid = args[1];
                adFlowView = (AdFlowView) mNativeViews.get(viewUuid);
                if (adFlowView != null) {
                    adFlowView.setRenderingListener(pWebViewImpl, args);
                }
                break;
            case "setDislikeListener":
                uuid = args[0];
                viewUuid = args[1];
                adFlowView = (AdFlowView) mNativeViews.get(viewUuid);
                if (adFlowView != null) {
                    adFlowView.setDislikeListener(pWebViewImpl, args);
                }
                break;
            case "changeDownloadStatus":
                uuid = args[0];
                viewUuid = args[1];
                adFlowView = (AdFlowView) mNativeViews.get(viewUuid);
                if (adFlowView != null) {
                    adFlowView.changeDownloadStatus();
                }
                break;
            default:
                return super.execute(pWebViewImpl, action, args);
        }

        return json;
    }


    /**
     * 按adpid配置的顺序依次加载激励视频广告
     * return true表示已回调错误并结束，false表示已开始异步加载
     * **/
    private boolean requireRewardedAds(IWebview pWebViewImpl, String uuid, String adpid, String callbackID, JSONObject obj){
        // obj is this adpid's entry in the config; null or empty means the adpid is not
        // configured.
        if (obj == null || obj.length() == 0) {//当前adpid无效
            rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5002,
                    "无效的广告位标识adpid，请使用正确的adpid", adpid);
            return true;
        }
        // _psp_ holds provider tags, comma-separated, in priority order. For example
        // "dcloud,csj,gdt" becomes [csj, gdt] after the removals below.
        String psp = null;//没有可用广告
        if (obj.has("_psp_")) {
            psp = obj.optString("_psp_");
        }
        if (TextUtils.isEmpty(psp)) {
            rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5003,
                    "未开通广告，请在广告平台申请并确保已审核通过", adpid);
            return true;
        }
        List<String> orders = new ArrayList<String>(Arrays.asList(psp.split(",")));
        orders.remove("");//去除可能存在的 ""
        orders.remove("dcloud");//请求时，暂时去除dcloud自己的广告
        if (orders.size() > 1) {
            // Reordering uses the adpid and the _w_ and _m_ objects, and runs only when there are
            // at least two tags.
            orders = AdSplashUtil.reorderList(orders, adpid, obj.optJSONObject("_w_"), obj.optJSONObject("_m_"), false);
        }
        if (orders.isEmpty()) {
            rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5003,
                    "未开通广告，请在广告平台申请并确保已审核通过", adpid);
            return true;
        }
        // No provider module was loaded at all, so nothing can be tried.
        if (providerList.size() == 0) {
            rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5005,
                    "广告加载失败，请尝试重新加载", adpid);
            return true;
        }
        boolean complete = false;
        // At least one ordered tag must have a module; tags without one are skipped later.
        for (int i = 0; i < orders.size(); i++) {//是否有加载对应sdk广告模块
            if (providerList.size() > 0 && providerList.get(orders.get(i)) != null) {
                complete = true;
                break;
            }
        }
        if (!complete) {
            rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5004,
                    "无广告模块，打包时请配置要使用的广告模块", adpid);
            return true;
        }
        // These are the instances built by "RewardedVideoAd". Loading before it, or after
        // "destroy", finds none and reports -5004.
        Map<String, IRewardModule> rewardModules = adRewardModules.get(uuid);
        if (rewardModules == null || rewardModules.size() == 0) {//没有存储展示网络广告的sdk实例
            rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5004,
                    "无广告模块，打包时请配置要使用的广告模块", adpid);
            return true;
        }
        final List<String> finalOrderList = orders;
        // Loads providers one at a time in order, on its own thread. The next provider is tried
        // only after the current one reports load or error. The listener callbacks change the loop
        // state from other threads through atomics, and clear the loading flag last.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop state is held in atomics and a one-element array so the listener
                // callbacks can change it.
                AtomicInteger currentOrderIndex = new AtomicInteger(0);//广告标识下标
                AtomicBoolean currentLoading = new AtomicBoolean(false);//是否正在加载
                AtomicBoolean loadSuccess = new AtomicBoolean(false);
                String[] errorMsg = new String[]{""};//记录失败的error信息
                while (currentOrderIndex.get() < finalOrderList.size() && !loadSuccess.get()) {
                    // Polls every 100ms while a provider is loading. If a provider never calls
                    // back, this thread spins forever. The loop condition is read again once the
                    // flag clears, as a callback may end between the two.
                    if (currentLoading.get() || currentOrderIndex.get() >= finalOrderList.size() || loadSuccess.get()) {
                        SystemClock.sleep(100);
                        continue;
                    }
                    // realadpid is the provider-specific slot id stored under the tag in obj, or
                    // "" when absent.
                    String key = finalOrderList.get(currentOrderIndex.get());
                    IRewardModule rewardModule = rewardModules.get(key);
                    String realadpid = obj.optString(key);
                    if (rewardModule != null) {
                        currentLoading.set(true);
                        rewardModule.loadReward(realadpid, adpid, new IADBaseModule.RewardResultListener() {
                            @Override
                            public void load() {
                                // Success and the index step are set before loading is cleared, so
                                // the loop exits instead of starting the next provider.
                                loadSuccess.set(true);
                                currentOrderIndex.incrementAndGet();
                                currentLoading.set(false);
                                // The identity check fails if the uuid was destroyed or recreated
                                // during the load; the stale module is then destroyed.
                                if (adRewardModules.get(uuid) == rewardModules) {//destroy后加载成功的不再保存
                                    loadUuidRewardMap.put(uuid, rewardModule);
                                } else {
                                    rewardModule.destroyReward();
                                }
                                rewardCallbackMsg(pWebViewImpl, callbackID, MSG_LOAD, 0, null, null);
                            }

                            @Override
                            public void error(int code, String msg, boolean last) {
                                // Only a provider's last error reaches script: -9999 maps to
                                // -5006, -9998 to -5008, anything else to -5100 with tag and code,
                                // e.g. "... gdt:123".
                                if (last) {
                                    if (code == -9999) {
                                        rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5006,
                                                msg, adpid);
                                    } else if (code == -9998) {
                                        rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5008,
                                                msg, adpid);
                                    } else {
                                        rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5100,
                                                "其他错误，聚合广告商内部错误 "+key+":"+code, adpid);
                                    }
                                }
                                // Other codes are collected as "tag:code,". A code of 6000 carries
                                // its message, e.g. "gdt:6000(msg),".
                                if (code != -9999 && code != -9998) {
                                    errorMsg[0] += key;
                                    String codeStr = String.valueOf(code);
                                    if (code == 6000) {
                                        codeStr = codeStr + "("+(PdrUtil.isEmpty(msg) ? "" : msg)+")";
                                    }
                                    errorMsg[0] += ":" + codeStr + ",";
                                }
                                // Moves to the next provider; clearing loading last lets the loop
                                // start it on its next pass.
                                loadSuccess.set(false);
                                currentOrderIndex.incrementAndGet();
                                currentLoading.set(false);
                            }

                            @Override
                            public void close(boolean complete) {
                                // Closing also clears loading and tells script whether the video
                                // played to its end.
                                currentLoading.set(false);
                                rewardCallbackMsg(pWebViewImpl, callbackID, MSG_CLOSE, complete ? 1 : 0, null, null);
                            }

                            @Override
                            public void verify(boolean valid) {
                                rewardCallbackMsg(pWebViewImpl, callbackID, MSG_VERIFY, valid ? 1 : 0, null, null);
                            }
                        });
                    } else {//当前sdk对应的实例没有加载进来的话，直接跳过
                        // A tag whose instance is missing is skipped without waiting for a
                        // callback.
                        currentOrderIndex.incrementAndGet();
                    }
                    SystemClock.sleep(100);
                }
                //所有广告都排查完了，仍没有加载成功
                if (!loadSuccess.get()) {
                    // Sent after every ordered provider failed or was skipped, with the collected
                    // messages, e.g. "广告加载失败，请尝试重新加载 csj:123,gdt:6000(x),".
                    rewardCallbackMsg(pWebViewImpl, callbackID, MSG_ERROR, -5005,
                            "广告加载失败，请尝试重新加载 " + errorMsg[0], adpid);
                }
            }
        }).start();

        // The load continues on the thread just started.
        return false;
    }

    /**
     * Called from getAds, both directly when config is cached and after a fetch.
     */
    public void requireFlowAds(IWebview pWebViewImpl, String getadCallbackId, String adpid, int count, String width){
        String adpidJson = AdSplashUtil.getAdpId(pWebViewImpl.obtainApp(), adpid);
        JSONObject obj = null;
        try {
            // Any exception while parsing the adpid's config text, including a null, is reported
            // as -5002.
            obj = new JSONObject(adpidJson);
        } catch (Exception e) {
            flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5002", "adpid无效", adpid);
            return;
        }
        String psp = null;//没有可用广告
        if (obj.has("_psp_")) {
            psp = obj.optString("_psp_");
        }
        if (TextUtils.isEmpty(psp)) {
            flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5003", "no available ad", adpid);
            return;
        }
        // Tags are prepared as in requireRewardedAds: blanks and "dcloud" are removed, then
        // reordered when there are at least two.
        List<String> orders = new ArrayList<String>(Arrays.asList(psp.split(",")));
        orders.remove("");//去除可能存在的 ""
        orders.remove("dcloud");//请求时，暂时去除dcloud自己的广告
        if (orders.size() > 1) {
            orders = AdSplashUtil.reorderList(orders, adpid, obj.optJSONObject("_w_"), obj.optJSONObject("_m_"), false);
        }
        boolean complete = false;
        for (int i = 0; i < orders.size(); i++) {//是否有加载对应sdk广告模块
            if (providerList.size() > 0 && providerList.get(orders.get(i)) != null) {
                complete = true;
                break;
            }
        }
        if (!complete) {
            flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5004", "未集成相应广告模块", adpid);
            return;
        }
        Activity activity = pWebViewImpl.getActivity();
        // EMUI系统、Android 8.0及以上、首位为穿山甲且未授予READ_PHONE_STATE权限时，打乱广告顺序
        if (PermissionUtil.isEMUIRom(activity) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && orders.size() > 1) {
            if ("csj".equals(orders.get(0)) && providerList.size() > 1) {
                if (PackageManager.PERMISSION_DENIED == PermissionUtil.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE, pWebViewImpl.obtainApp().obtainAppName())) {
                    Collections.shuffle(orders);
                    if ("csj".equals(orders.get(0))) {
                        count = 1;  //首位为穿山甲时只请求一条广告
                    }
                }
            }
        }
        if (orders.isEmpty()) {
            flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5003", "no available ad", adpid);
            return;
        }
        if (providerList.size() == 0) {
            flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5004", "no provider", adpid);
            return;
        }
        // _type_ may only be "template" or "custom"; anything else, including empty, becomes
        // "template".
        String type = obj.optString("_type_");
        if (TextUtils.isEmpty(type) || (!type.equals("template") && !type.equals("custom"))) {
            type = "template";
        }
        final List<String> finalOrderList = orders;
        // This buffer is shared by all the provider callbacks of this request, which append to it
        // under its lock.
        String[] errorMsg = new String[]{""};
        //使用当前所有sdk集合请求
        for (int i = 0; i < orders.size(); i++) {
            IADBaseModule adaptor = providerList.get(orders.get(i));
            String realadpid = obj.optString(orders.get(i));
            if (adaptor != null) {
                int finalCount = count;
                String finalType = type;
                adaptor.getADs(pWebViewImpl.obtainApp(), activity, realadpid, adpid, finalCount, finalType, width
                        , new IADBaseModule.ADsRequestResultListener() {
                            @Override
                            public void success(JSONArray ads, String key) {
                                // Success is handled on a new thread so the delay below does not
                                // block the provider's calling thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        boolean hasCsj = false;
                                        // Delay before answering: 2500 ms if "csj" ranks ahead of
                                        // this tag, otherwise 300 ms per position. With [gdt, ks],
                                        // ks waits 300 ms; with [csj, gdt], gdt waits 2500 ms.
                                        for (int i = 0; i < finalOrderList.indexOf(key); i++) {
                                            if ("csj".equals(finalOrderList.get(i))) {
                                                hasCsj = true;
                                                break;
                                            }
                                        }
                                        if (hasCsj) {
                                            SystemClock.sleep(2500);
                                        } else {
                                            SystemClock.sleep(finalOrderList.indexOf(key) * 300);
                                        }
                                        //该sdk之前的sdk集合，寻找该sdk之前是否有sdk加载完成了
                                        for (int i = 0; i < finalOrderList.indexOf(key); i++) {
                                            IADBaseModule adaptor = providerList.get(finalOrderList.get(i));
                                            if (adaptor != null) {
                                                Integer stat = adaptor.adStatus.get(finalOrderList.get(i));
                                                if (stat != null && stat == 2) {
                                                    return;
                                                }
                                            }
                                        }
                                        JSONObject jsonObject = new JSONObject();
                                        try {
                                            // A null ad list is sent as an empty array.
                                            if (ads != null) {
                                                jsonObject.put("ads", ads);
                                            } else {
                                                jsonObject.put("ads", new JSONArray());
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        JSUtil.execCallback(pWebViewImpl, getadCallbackId, jsonObject, JSUtil.OK, false);
                                    }
                                }).start();
                            }

                            @Override
                            public void fail(JSONObject data, String key) {
                                // A non-empty code is added as "tag:code;". Only gdt with 6000
                                // gets its message appended, e.g. "gdt:6000(msg);".
                                String code = data.optString("code");
                                if (!PdrUtil.isEmpty(code)) {
                                    if (key.equals("gdt")
                                            && code.equals("6000")) {
                                        code = code + "(" + data.optString("message") + ")";
                                    }
                                    synchronized (errorMsg) {//多个sdk可能同时失败
                                        errorMsg[0] += key + ":" + code + ";";
                                    }
                                }
                                //存在状态为0或1的广告模块时，暂不回调失败
                                for (int i = 0; i < finalOrderList.size(); i++) {
                                    IADBaseModule adaptor = providerList.get(finalOrderList.get(i));
                                    if (adaptor != null) {
                                        if (adaptor.getAdStutus() == 0) {
                                            return;
                                        } else if (adaptor.getAdStutus() == 1) {
                                            return;
                                        }
                                    }
                                }
                                flowErrorCallBack(pWebViewImpl, getadCallbackId, "-5005", "广告加载失败，请尝试重新加载 " + errorMsg[0], adpid);
                            }
                        });
            }
        }
    }

    /**
     * Event names sent as 'evt' in the rewarded callback payload.
     */
    private static final String MSG_LOAD = "load";//load事件
    private static final String MSG_ERROR = "error";//error事件
    private static final String MSG_CLOSE = "close";//close事件
    private static final String MSG_VERIFY = "verify";//verify事件
    /**
     * -5001 参数错误，adpid为空，应该确保adpid非空；
     * -5002 DCloud平台注册后获得appid下没有该adpid，应确保配置了广告项后重新提交云打包；
     * -5003 未开通广告，请在广告平台申请并确保已审核通过；
     * -5004 无广告模块，打包时请配置要使用的广告模块；
     * -5005 广告加载失败，请尝试重新加载；
     * -5006 广告没有加载成功就show了，可判断load事件后再show；
     * -5007 请求DCloud平台时网络异常；
     * -5100 其他错误，聚合广告商内部错误 ，详见message中具体信息；
     * @param errcode 错误码
     * @param message 若errcode为-5100则为广告加载失败的message、否则自定义。
     */
    private void rewardCallbackMsg(IWebview webview, String callbackId, String type, int errcode, String message, String adpid) {
        // Rewarded callbacks always use OK status and are kept alive; the event name and its args
        // tell script what happened.
        if (MSG_ERROR.equals(type)) {
            // The message is quoted as a string literal, so a quote inside it can't break the
            // payload. The callback is kept alive for later events.
            JSUtil.execCallback(webview, callbackId, "{'evt':'" + type + "','args':{'code':" + errcode + ",'message':" + JSONObject.quote(String.valueOf(message)) + "}}", JSUtil.OK, true, true);
            // Reporting is skipped when the app's package is the one compared here. Otherwise it
            // runs once per code on a pool thread, tagged "r" for rewarded.
            if (!webview.getContext().getPackageName().equals("io.dcloud.HBuilder") && codes.add(errcode)) {
                ThreadPool.self().addThreadTask(new Runnable() {
                    @Override
                    public void run() {
                        TestUtil.PointTime.pre(adpid, String.valueOf(errcode), message, "r");
                    }
                });
            }
        } else if (MSG_LOAD.equals(type)) {
            JSUtil.execCallback(webview, callbackId, "{'evt':'" + type + "','args':{}}", JSUtil.OK, true, true);
        } else if (MSG_CLOSE.equals(type)) {
            // A close code of 1 means isEnded true; a verify code of 1 means isValid true.
            JSUtil.execCallback(webview, callbackId, "{'evt':'" + type + "','args':{'isEnded':" + (errcode == 1 ? "true" : "false") + "}}", JSUtil.OK, true, true);
        } else if (MSG_VERIFY.equals(type)) {
            JSUtil.execCallback(webview, callbackId, "{'evt':'" + type + "','args':{'isValid':" + (errcode == 1 ? "true" : "false") + "}}", JSUtil.OK, true, true);
        }
    }

    private void flowErrorCallBack(IWebview webview, String callbackId, String errCode, String msg, String adpid) {
        // Feed errors use DOMException JSON with ERROR status, unlike the rewarded events.
        JSUtil.execCallback(webview, callbackId, DOMException.toJSON(errCode, msg), JSUtil.ERROR, true, false);
        // Each feed error code is reported once in the same way, tagged "f".
        if (!webview.getContext().getPackageName().equals("io.dcloud.HBuilder") && flowCodes.add(errCode)) {
            ThreadPool.self().addThreadTask(new Runnable() {
                @Override
                public void run() {
                    TestUtil.PointTime.pre(adpid, errCode, msg, "f");
                }
            });
        }
    }

    public Object doForFeature(String action, Object obj) {
        // Returns null without reaching the parent for this action; these ad views are created
        // through execute instead.
        if ("createAdView".equals(action)) {
            return null;
        }
        return super.doForFeature(action, obj);
    }

    @Override
    public synchronized void destroyNativeView(NativeView nativeView) {
        // Every provider cleans up its ad data for an AdFlowView before the parent removes it;
        // other view types go straight to the parent.
        for (IADBaseModule module : providerList.values()) {
            if (module != null && nativeView instanceof AdFlowView) {
                module.cleanAdData(nativeView);
            }
        }
        super.destroyNativeView(nativeView);
    }


}
