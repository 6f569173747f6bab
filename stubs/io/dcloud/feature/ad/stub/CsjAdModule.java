// Stand-in for the ad network tagged csj: see StubAdModule.
package io.dcloud.feature.ad.stub;

public class CsjAdModule extends StubAdModule {
    public CsjAdModule() {
        super("csj");
    }
}
