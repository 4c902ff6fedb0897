/*
 * Robolectric tests for the static BrowserUtil helpers. Each test starts AppActivity, then
 * installs fake browser packages through the shadow package manager, with chosen intent-filter
 * priorities and system flags. It calls BrowserUtil and checks the resolved packages, started
 * intents, toasts and log lines. Work that openWeb hands to the GL thread finishes asynchronously,
 * so those tests wait on that thread before asserting.
 */
package org.cocos2dx.javascript;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BrowserUtilTest {

    private static final String URL = "http://example.com/";

    private AppActivity activity;
    private ShadowPackageManager pm;

    @Before
    public void startApp() {
        // setup() runs onCreate, which sets AppActivity.activity; awaitGlThread reads that static
        // field, so it must run after this.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        pm = shadowOf(activity.getPackageManager());
    }

    /**
     * Registers a package with one activity, "<package>.Main", whose filter matches VIEW intents
     * for http URLs with the BROWSABLE and DEFAULT categories. The priority sets its rank among
     * matches, and system sets FLAG_SYSTEM, the flag the system-browser tests key on.
     */
    private void install(String packageName, int priority, boolean system) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        pm.installPackage(info);
        ComponentName name = new ComponentName(packageName, packageName + ".Main");
        pm.addActivityIfNotPresent(name);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.setPriority(priority);
        pm.addIntentFilterForActivity(name, filter);
    }

    /**
     * The GL thread runs runnables one at a time in order, so this latch counts down only after
     * anything posted earlier, such as openWeb's work, has finished. The 5-second limit makes a
     * stuck thread fail the test instead of hanging it.
     */
    private static void awaitGlThread() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AppActivity.activity.runOnGLThread(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
    }

    private static String packageOf(ResolveInfo info) {
        return info.activityInfo.packageName;
    }

    @Test
    public void openWebStartsTheUrlOnTheGlThread() throws Exception {
        BrowserUtil.openWeb(URL);
        awaitGlThread();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse(URL), started.getData());
    }

    @Test
    public void chekBrowserUtilIsTrueOnlyForADefaultBrowser() {
        // With no browsers there is no default. With two equal browsers the test expects true.
        // Forcing the chooser makes resolution name no single app, so the result is false again.
        assertFalse(BrowserUtil.chekBrowserUtil(activity));
        install("com.user.browser", 0, false);
        install("org.sys.browser", 0, true);
        assertTrue(BrowserUtil.chekBrowserUtil(activity));
        pm.setShouldShowActivityChooser(true);
        assertFalse(BrowserUtil.chekBrowserUtil(activity));
    }

    @Test
    public void getBrowserListKeepsTheBrowsersRankedEqualToTheBest() {
        install("low.browser", 1, false);
        install("a.browser", 5, false);
        install("b.browser", 5, false);
        // a.browser and b.browser tie at priority 5, so both are expected. low.browser at priority
        // 1 is dropped, and the two survivors are expected in install order.
        java.util.List<ResolveInfo> list = BrowserUtil.getBrowserList(activity, URL);
        assertEquals(2, list.size());
        assertEquals("a.browser", packageOf(list.get(0)));
        assertEquals("b.browser", packageOf(list.get(1)));
    }

    @Test
    public void getSystemBrowserPicksTheSystemAppElseTheFirstOnAMissingPackage() {
        install("com.user.browser", 0, false);
        install("org.sys.browser", 0, true);
        assertEquals("org.sys.browser", packageOf(BrowserUtil.getSystemBrowser(activity)));
        ResolveInfo missing = new ResolveInfo();
        missing.activityInfo = new ActivityInfo();
        missing.activityInfo.packageName = "gone.browser";
        missing.activityInfo.name = "gone.browser.Main";
        // gone.browser is never installed, so any lookup of its package fails. The test expects
        // getSystemBrowser to stop looking for the system flag and return the first resolved
        // entry, this one.
        pm.addResolveInfoForIntent(BrowserUtil.getBrowserIntent(), missing);
        assertEquals("gone.browser", packageOf(BrowserUtil.getSystemBrowser(activity)));
    }

    @Test
    public void startBrowserOpensTheUrlInTheTopRankedBrowser() {
        install("low.browser", 1, false);
        install("top.browser", 5, false);
        // top.browser has priority 5 against 1, so the returned intent is expected to name its
        // activity explicitly and carry the URL.
        Intent intent = BrowserUtil.startBrowser(activity, URL);
        assertEquals(Uri.parse(URL), intent.getData());
        assertEquals(new ComponentName("top.browser", "top.browser.Main"), intent.getComponent());
    }

    @Test
    public void startShowsAndStartsTheSystemBrowser() {
        install("com.user.browser", 0, false);
        install("org.sys.browser", 0, true);
        // The toast is expected to show the chosen browser's package name before that browser is
        // started.
        BrowserUtil.start(activity);
        assertEquals("org.sys.browser", ShadowToast.getTextOfLatestToast());
        assertEquals(new ComponentName("org.sys.browser", "org.sys.browser.Main"),
                shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void getBrowserGivesTheDefaultElseTheSystemBrowser() {
        install("com.user.browser", 0, false);
        install("org.sys.browser", 0, true);
        // Without a chooser, resolution names com.user.browser as the default. Once the chooser is
        // forced there is no default, and the system-flagged package is expected instead.
        assertEquals("com.user.browser", packageOf(BrowserUtil.getBrowser(activity)));
        pm.setShouldShowActivityChooser(true);
        assertEquals("org.sys.browser", packageOf(BrowserUtil.getBrowser(activity)));
    }

    @Test
    public void withNoBrowserNothingIsFoundOrStarted() throws Exception {
        assertNull(BrowserUtil.getSystemBrowser(activity));
        // Even with no browser, startBrowser is expected to return an intent, only without a
        // component.
        assertNull(BrowserUtil.startBrowser(activity, URL).getComponent());
        BrowserUtil.start(activity);
        assertNull(ShadowToast.getLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Makes startActivity throw for intents no activity handles, so openWeb's failure path
        // runs; exactly one BrowserUtil log line is expected from it.
        shadowOf(activity.getApplication()).checkActivities(true);
        BrowserUtil.openWeb(URL);
        awaitGlThread();
        assertEquals(1, ShadowLog.getLogsForTag("BrowserUtil").size());
    }
}
