/*
 * Finds and launches web browsers through the PackageManager, probing with the fixed browsable
 * view intent from getBrowserIntent. getBrowserList queries the matching activities and keeps only
 * the top-ranked group. getSystemBrowser prefers a system-installed member of that group, and
 * getBrowser falls back to it when no real default resolves. openWeb, start and startBrowser open
 * pages, while chekBrowserUtil and hasPreferredApplication report whether a default browser is
 * set. Every method is static; openWeb depends on AppActivity.activity being set.
 */
package org.cocos2dx.javascript;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.util.Iterator;
import java.util.List;

public class BrowserUtil {

    private static final String TAG = "BrowserUtil";

    public static void openWeb(String url) {

        // The launch is posted to the GL thread, so openWeb returns before the browser starts, and
        // a missing handler is only logged through the catch below.
        AppActivity.activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                    Log.i("打开浏览器",url);
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        AppActivity.activity.startActivity(browserIntent);
                    } catch (ActivityNotFoundException e) {
                        LogManager.e(TAG, e.toString());
                    }
            }
        });
    }

    //获取系统默认浏览器
    public static ResolveInfo getBrowser(Context context) {
        PackageManager pm = context.getPackageManager();
        Intent intent = getBrowserIntent();
        // A result from the "android" package counts as no default here, so control falls to
        // getSystemBrowser, which still returns null when no browser is installed.
        ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && !"android".equals(resolveInfo.activityInfo.packageName)) {
            return resolveInfo;
        } else {
            return getSystemBrowser(context);
        }
    }

    /**
     * Sets an explicit class on the top-ranked browser so the view opens there directly, with no
     * chooser. With no match the intent keeps no class.
     */
    public static Intent startBrowser(Context context,String url) {
        List<ResolveInfo> list = getBrowserList(context,url);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (!list.isEmpty()) {
            intent.setClassName(list.get(0).activityInfo.packageName,list.get(0).activityInfo.name);
        }
        return intent;
    }

    /**
     * Returns true only when a concrete browser package, not the platform chooser, is the resolved
     * default for the probe intent.
     */
    public static boolean chekBrowserUtil(Context context) {
        Intent intent = getBrowserIntent();
        String otherPackageName = hasPreferredApplication(context, intent);
        // A package of "android" means the platform's chooser resolved the intent, and null that
        // no browser did, so no default browser is set.
        if (otherPackageName == null || "android".equals(otherPackageName)) {//系统
            return false;
        } else {
            return true;
        }
    }

    public static String hasPreferredApplication(Context context, Intent intent) {
        final PackageManager manager = context.getPackageManager();
        ResolveInfo resolveInfo = manager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null) {
            return resolveInfo.activityInfo.packageName;
        } else {
            return null;
        }
    }

    /**
     * Every lookup in this class resolves this same intent; the BROWSABLE category limits matches
     * to activities that can be opened from a web link.
     */
    public static Intent getBrowserIntent() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        Uri uri = Uri.parse("http:www.baidu.com");
        intent.setData(uri);
        return intent;
    }

    public static List<ResolveInfo> getBrowserList(Context context,String url) {
        PackageManager pm = context.getPackageManager();
        Intent intent = getBrowserIntent();
        // queryIntentActivities orders candidates best first, so list.get(0) is the highest-ranked
        // browser and the reference for the filter below.
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (list.isEmpty()) {
            return list;
        }
        // The first entry always survives the filter because it matches itself.
        ResolveInfo bestResolveInfo = list.get(0);
        // 只保留与第一个结果优先级和默认状态相同的浏览器
        Iterator<ResolveInfo> iterator = list.iterator();
        while (iterator.hasNext()) {
            ResolveInfo resolveInfo = iterator.next();

            // Example: entries with priorities 0, 0 and -1 and equal isDefault keep the first two;
            // an entry with the same priority but a different isDefault is dropped too.
            if (bestResolveInfo.priority == resolveInfo.priority && bestResolveInfo.isDefault == resolveInfo.isDefault) {
                continue;
            } else {
                iterator.remove();
            }
        }
        for (ResolveInfo resolveInfo : list) {
            LogManager.d(TAG, "packageName=" + resolveInfo.activityInfo.packageName);
            LogManager.d(TAG, "activityName=" + resolveInfo.activityInfo.name);
        }
        return list;
    }

    public static void start(Context context) {
        ResolveInfo info = getSystemBrowser(context);
        // Shows the chosen package name, then opens the probe page in that browser explicitly;
        // with no browser found nothing is shown or started.
        if (info != null) {
            Toast.makeText(context, info.activityInfo.packageName, Toast.LENGTH_SHORT).show();
            Intent intent = getBrowserIntent();

            intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
            context.startActivity(intent);
        }
    }

    public static ResolveInfo getSystemBrowser(Context context) {
        List<ResolveInfo> list = getBrowserList(context,"http://www.baidu.com");
        try {
            for (ResolveInfo info : list) {
                String packageName = info.activityInfo.packageName;
                // A NameNotFoundException here ends the whole scan rather than skipping one entry,
                // and control goes to the first-entry fallback below.
                PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
                // FLAG_SYSTEM marks apps on the system image, so a preinstalled browser wins over
                // user-installed ones of the same rank.
                if ((pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) {
                    return info;
                }
            }

        } catch (PackageManager.NameNotFoundException e) {
            LogManager.e("getSystemBrowser", e.toString());
        }
        // With no system browser found, the top-ranked candidate is returned; null results only
        // when no browser matched at all.
        if (list.size()>0) {
            return list.get(0);
        } else {
            return null;
        }
    }
}
