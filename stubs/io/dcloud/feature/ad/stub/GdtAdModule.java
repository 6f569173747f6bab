// Stand-in for the ad network tagged gdt: see StubAdModule.
package io.dcloud.feature.ad.stub;

public class GdtAdModule extends StubAdModule {
    public GdtAdModule() {
        super("gdt");
    }
}
