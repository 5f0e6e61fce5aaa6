package com.cyvonix.host;

import android.app.TabActivity;
import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityGroup;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part for TabActivity: Robolectric's own TabHost, TabSpec and TabActivity shadows keep
 * tabs in a list and never build them. These shadows implement nothing, so the platform's own code
 * runs: the tab content layout, the indicators and the tab activities (ShadowLocalActivityManager).
 * Registered in robolectric.properties; take shadowOf((Activity) tabActivity), not shadowOf(tabActivity).
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {

    @Implements(TabHost.TabSpec.class)
    public static class ShadowRealTabSpec {
    }

    @Implements(TabActivity.class)
    public static class ShadowRealTabActivity extends ShadowActivityGroup {
    }
}
