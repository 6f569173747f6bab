package io.dcloud.feature.ad;

/** One network's rewarded video ad. */
public abstract class IRewardModule {
    /**
     * The network's tag, as in IADBaseModule.AD_TAG.
     */
    public String AD_TAG;

    /** Loads the ad of the network's slot realAdpid; answers through listener, which also gets the show's events. */
    public abstract void loadReward(String realAdpid, String adpid, IADBaseModule.RewardResultListener listener);

    /**
     * The show's events go to the listener given to loadReward, so loadReward comes first.
     */
    public abstract void showReward();

    public abstract void destroyReward();
}
