/*
 * Reads this app's own appfilter XML, obtained through PackageThemeHelper.getXml for the app's
 * package name, and answers three questions from it. These are which launchable activity a
 * drawable tag maps to, which packages appear in calendar entries and which packages appear in
 * item entries. Each method walks the parser start tag by start tag and takes package and class
 * names from component attributes of the form prefix{package/class}. A null parser yields null or
 * an empty list.
 */
package com.welrovan.smart.android.diy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import com.welrovan.smart.android.diy.themepack.PackageThemeHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ThemeProvider {

    /**
     * Name of the XML that every method here passes to PackageThemeHelper.getXml.
     */
    public static final String APPFILTER = "appfilter";
    public static final String CONFIF = "config";


    /**
     * Returns a launcher intent for the first component mapped to tag that is installed and
     * resolves to an exported activity needing no permission. It returns null when no item matches
     * or no candidate qualifies.
     */
    public static Intent getIntentByTag(Context context, String tag) {
        XmlPullParser parser = PackageThemeHelper.getXml(context.getPackageManager(), context.getPackageName(), APPFILTER);
        List<String> lookWithTag = new ArrayList<>();
        try {
            // A parse error stops the scan but keeps the components collected so far.
            while (parser != null && parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if ("item".equals(name)) {
                    try {
                        String componentName = parser.getAttributeValue(null, "component");
                        String drawableName = parser.getAttributeValue(null, "drawable");

                        // Only item tags that have both attributes and a drawable exactly equal to
                        // tag are kept; several components may share one tag, and they are tried
                        // in file order.
                        if (drawableName != null && drawableName.equals(tag) && componentName != null) {
                            lookWithTag.add(componentName);
                        }

                    } catch (Exception e) {
                        // Ignore
                        continue;
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            e.printStackTrace();
        }

        if (lookWithTag.size() == 0) {
            return null;
        }

        try {
            final PackageManager packageManager = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            for (String componentName : lookWithTag) {

                // Example: ComponentInfo{com.example/com.example.Main} splits on / into
                // ComponentInfo{com.example and com.example.Main}, giving package com.example and
                // class com.example.Main.
                final String[] split = componentName.split("/");
                String packageName = split[0].substring(split[0].indexOf("{") + 1);
                String className = split[1].substring(0, split[1].indexOf("}"));


                try {
                    try {
                        // if not found package or package does not exist
                        ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                        // A package the package manager does not know is skipped, and so is an
                        // installed package whose source path no longer exists.
                        if (!new File(info.sourceDir).exists()) {
                            continue;
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        continue;
                    }

                    // One intent is reused for every candidate; setComponent replaces the previous
                    // one, so the returned intent carries only the matching component.
                    intent.setComponent(new ComponentName(packageName, className));

                    // No flags were set on this intent, so getFlags is 0 and no extra resolve
                    // flags are passed.
                    ResolveInfo resolveInfo = packageManager.resolveActivity(intent, intent.getFlags());
                    if (resolveInfo != null
                            && resolveInfo.activityInfo != null
                            && resolveInfo.activityInfo.exported) {
                        // Only activities that require no permission are returned; any other
                        // candidate falls through to the next component.
                        if (resolveInfo.activityInfo.permission == null
                                || resolveInfo.activityInfo.permission.isEmpty()) {
                            return intent;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return null;
    }


    /**
     * Collects distinct package names from calendar tags in order of first appearance. A tag with
     * no component, or one that fails to parse, is skipped, and a parser error returns the list
     * built so far.
     */
    public static List<String> getCalenderApps(Context context) {
        List<String> list = new ArrayList<>();
        XmlPullParser parser = PackageThemeHelper.getXml(context.getPackageManager(), context.getPackageName(), APPFILTER);

        while (true) {
            try {

                if (parser == null) {
                    break;
                }

                int event = parser.next();

                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if ("calendar".equals(name)) {
                    try {
                        String componentName = parser.getAttributeValue(null, "component");
                        if (componentName == null) {
                            continue;
                        }

                        // Takes the text between the first { and the first /, so
                        // ComponentInfo{com.example.cal/com.example.cal.Main} gives
                        // com.example.cal.
                        String packageName = componentName.substring(componentName.indexOf("{") + 1, componentName.indexOf("/"));
                        if (!list.contains(packageName)) {
                            list.add(packageName);
                        }
                    } catch (Exception exception) {
                        // skip malformed entry
                        continue;
                    }
                }
            } catch (XmlPullParserException | IOException e) {
                e.printStackTrace();
                return list;
            }
        }

        return list;
    }

    /**
     * Uses the same extraction as getCalenderApps, but over item tags, giving each distinct
     * package the appfilter maps. Here the try wraps the whole loop, so any parser error ends the
     * scan and returns the partial list.
     */
    public static List<String> getFamousApp(Context context) {
        List<String> list = new ArrayList<>();
        XmlPullParser parser = PackageThemeHelper.getXml(context.getPackageManager(), context.getPackageName(), APPFILTER);

        try {

            while (true) {
                if (parser == null) {
                    break;
                }

                int event = parser.next();

                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }

                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = parser.getName();

                if ("item".equals(name)) {
                    try {
                        String componentName = parser.getAttributeValue(null, "component");
                        if (componentName == null) {
                            continue;
                        }
                        String packageName = componentName.substring(componentName.indexOf("{") + 1, componentName.indexOf("/"));
                        if (!list.contains(packageName)) {
                            list.add(packageName);
                        }
                    } catch (Exception e) {
                        // Ignore
                        continue;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        return list;
    }
}
