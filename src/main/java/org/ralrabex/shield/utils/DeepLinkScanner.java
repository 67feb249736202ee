/*
 * Reads the compiled AndroidManifest.xml of installed packages through a package context and pulls
 * URI data out of their manifest data elements. findDeepLinks turns each data element that has a
 * scheme and host into a link string, and getDeepLinks runs it for one named package or for every
 * installed package. collectSecretCodes separately walks every installed package for https hosts,
 * pairing each new host with the label and icon of the nearest enclosing intent filter, component
 * or application. One host set is shared across the whole collectSecretCodes scan, so a host is
 * recorded once, for the first package that declares it.
 */
package org.ralrabex.shield.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DeepLinkScanner {
    /**
     * @param info Installed pkg info
     * @param activityIcon Act Icon
     * @param applicationIcon Application Icon
     * @param intentIcon Intent Icon
     * @return Resource Uri of the chosen icon
     */
    private static Uri buildIconUri(@NonNull PackageInfo info, @DrawableRes int applicationIcon,
                                    @DrawableRes int activityIcon, @DrawableRes int intentIcon) {
        // The intent filter's icon wins, then the component's, then the application's; zero means
        // the attribute was absent. For example, intentIcon 0 and activityIcon 5 selects 5.
        @DrawableRes int icon_resource = applicationIcon;
        if (intentIcon != 0) {
            icon_resource = intentIcon;
        } else if (activityIcon != 0) {
            icon_resource = activityIcon;
        }

        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(info.packageName)
                .appendPath(Integer.toString(icon_resource))
                .build();
    }

    private static String getLabelText(@NonNull PackageInfo packageInfo, @NonNull PackageManager pm, @StringRes int applicationLabel,
                                              @StringRes int activityLabel, @StringRes int intentLabel) {
        // Same priority as the icon: intent filter label, then component label, then application
        // label, with zero meaning absent.
        @StringRes int labelRes = applicationLabel;
        if (intentLabel != 0) {
            labelRes = intentLabel;
        } else if (activityLabel != 0) {
            labelRes = activityLabel;
        }

        // PackageManager.getText looks the id up in the named package's resources; String.valueOf
        // turns a null result into the text "null".
        return String.valueOf(pm.getText(packageInfo.packageName, labelRes, packageInfo.applicationInfo));
    }

    /**
     * Returns one link per data element whose scheme is longer than one character and whose host
     * is non-empty. On a missing package or a parse failure it logs and returns the links found
     * before the failure.
     */
    private List findDeepLinks(@NonNull PackageInfo packageInfo, Context context) {
        List lst = new ArrayList();

        try {
            // A package context created with no flags exposes the other package's assets, which is
            // where its compiled manifest is read from.
            Context secretCodeContext = context.createPackageContext(packageInfo.packageName, 0);
            XmlResourceParser manifestParser = secretCodeContext.getAssets().openXmlResourceParser("AndroidManifest.xml");
            ArrayList pathList = new ArrayList();

            // Walks parser events to the end of the document; pathList grows on each start tag and
            // shrinks on each end tag, with the empty check keeping a stray end tag from removing
            // past the root.
            while (manifestParser.next() != XmlPullParser.END_DOCUMENT) {
                // Remove last path element.
                if (manifestParser.getEventType() == XmlPullParser.END_TAG) {
                    if (!pathList.isEmpty()) {
                        pathList.remove(pathList.size() - 1);
                    }
                }

                if (manifestParser.getEventType() == XmlPullParser.START_TAG) {
                    String tagName = manifestParser.getName();
                    pathList.add(tagName);

                    if ("data".equals(tagName)) {
                        // Manifest attributes live in the android namespace; a lookup without this
                        // URI does not find them.
                        final String HTTP_SCHEMA = "http://schemas.android.com/apk/res/android";
                        String scheme = manifestParser.getAttributeValue(HTTP_SCHEMA, "scheme");
                        if (scheme != null && scheme.length() > 1) {
                            String host = manifestParser.getAttributeValue(HTTP_SCHEMA, "host");
                            if (!TextUtils.isEmpty(host)) {
                                String pathPrefix = manifestParser.getAttributeValue(HTTP_SCHEMA, "pathPrefix");

                                if (pathPrefix == null) {
                                    pathPrefix = "";
                                }

                                if (!scheme.endsWith("://")) {
                                    scheme += "://";
                                }

                                String deepLink = scheme + host;

                                if ((!host.endsWith("/")) && (!pathPrefix.startsWith("/"))) {
                                    deepLink += "/" + pathPrefix;
                                } else {
                                    deepLink += pathPrefix;
                                }

                                LogHelper.logDebug("shieldx_FindSecretCodes", "DeepLink: " + deepLink);
                                lst.add(deepLink);
                            }
                        }
                    }
                }
            }
            // Reached only when the document ends normally; the catch below only logs.
            manifestParser.close();
        } catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException e) {
            LogHelper.logDebug("shieldx_FindSecretCodes", "getDeepLink: "  + e.toString());
        }

        return lst;
    }

    /**
     * Builds SecretCode entries for https hosts across all installed packages and also writes a
     * "label host" text listing for each package to SecretCodes.txt in the external cache
     * directory.
     */
    public List collectSecretCodes(@NonNull Activity activity) {
        Context context = activity.getApplicationContext();
        AppPrefs prefs = new AppPrefs(context);
        List secretCodes = new ArrayList();
        PackageManager pm = context.getPackageManager();
        // Holds every host already recorded during this scan, so a host declared by two packages
        // is credited only to the first one the iterator returns.
        Set set = new HashSet();
        List lst = pm.getInstalledPackages(PackageManager.GET_INTENT_FILTERS);
        Iterator i = lst.iterator();
        Context secretCodeContext;
        XmlResourceParser manifestParser;
        StringWriter writer;
        ArrayList pathList;
        File root;

        // The labelled loop lets the end-of-document branch deep inside the parser loops jump
        // straight to the next package.
        packageLoop: while (i.hasNext()) {
            SecretCode secretCode;
            PackageInfo pkgInfo;

            try {
                // These ids start at zero for each package. Each matching start tag overwrites
                // them, with zero when the attribute is missing, so a data element uses the values
                // from the most recent application, component and intent-filter tags before it.
                @StringRes int intentLabel = 0;
                @StringRes int activityLabel = 0;
                @StringRes int applicationLabel = 0;
                @DrawableRes int intentIcon = 0;
                @DrawableRes int activityIcon = 0;
                @DrawableRes int applicationIcon = 0;
                pkgInfo = (PackageInfo) i.next();
                // A fresh writer per package means the text handed to the file holds only this
                // package's hosts.
                writer = new StringWriter();
                root = new File(context.getApplicationContext().getExternalCacheDir(), "/SecretCodes.txt");
                secretCodeContext = context.createPackageContext(pkgInfo.packageName, 0);
                manifestParser = secretCodeContext.getAssets().openXmlResourceParser("AndroidManifest.xml");
                pathList = new ArrayList();

                // These loops have no exit of their own; they are left only through continue
                // packageLoop at the end of the manifest or through an exception.
                while (true) {
                    while (true) {
                        // The end of a manifest closes its parser and moves on to the next package.
                        if (manifestParser.next() == XmlPullParser.END_DOCUMENT) {
                            manifestParser.close();
                            continue packageLoop;
                        }

                        if (manifestParser.getEventType() == XmlPullParser.END_TAG) {
                            if (!pathList.isEmpty()) {
                                pathList.remove(pathList.size() - 1);
                            }
                        }

                        if (manifestParser.getEventType() == XmlPullParser.START_TAG) {
                            String tagName = manifestParser.getName();
                            pathList.add(tagName);
                            // service and receiver share the component slot with activity and
                            // activity-alias, so a later service's label replaces an earlier
                            // activity's.
                            switch(tagName) {
                                    case "application":
                                        applicationLabel = manifestParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "label", 0);
                                        applicationIcon = manifestParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "icon", 0);
                                        break;
                                    case "activity":
                                    case "activity-alias":
                                    case "service":
                                    case "receiver":
                                        activityLabel = manifestParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "label", 0);
                                        activityIcon = manifestParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "icon", 0);
                                        break;
                                    case "intent-filter":
                                        intentLabel = manifestParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "label", 0);
                                        intentIcon = manifestParser.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "icon", 0);
                                        break;
                                    case "data":
                                        // The comparison is exact, so "http" or "HTTPS" schemes
                                        // are not collected.
                                        if ("https".equals(manifestParser.getAttributeValue("http://schemas.android.com/apk/res/android", "scheme"))) {
                                            String host = manifestParser.getAttributeValue("http://schemas.android.com/apk/res/android", "host");
                                            if(!TextUtils.isEmpty(host)) {
                                                if (!set.contains(host)) {
                                                    set.add(host);
                                                    String label = getLabelText(pkgInfo, pm, applicationLabel, activityLabel, intentLabel);
                                                    Uri iconUri = buildIconUri(pkgInfo, applicationIcon, activityIcon, intentIcon);
                                                    // After each new host, the whole text gathered so
                                                    // far for this package is written. A package with
                                                    // two new hosts therefore writes one line, then two
                                                    // lines.
                                                    writer.append(label).append(" ").append(host).append("\n");
                                                    prefs.writeToFile(root, writer.toString());
                                                    secretCode = new SecretCode(host, iconUri, label);
                                                    secretCodes.add(secretCode);
                                                }
                                            }
                                        }
                                        break;
                                    }
                                }
                    }
                }
            } catch (PackageManager.NameNotFoundException | IOException | XmlPullParserException e) {
                // An error skips the rest of this package only; hosts it already added stay in
                // both the result list and the shared set.
                e.printStackTrace();
            }
        }
        return secretCodes;
    }


    public List getDeepLinks(@NonNull Activity activity, String pkgName) {
        List packDeepLinks = new ArrayList();

        try {
            Context context = activity.getApplicationContext();
            PackageManager pm = context.getPackageManager();

            if (!pkgName.equals("")) {
                packDeepLinks = findDeepLinks(pm.getPackageInfo(pkgName, PackageManager.GET_INTENT_FILTERS), context);
            } else {
                List packs = pm.getInstalledPackages(PackageManager.GET_INTENT_FILTERS);

                PackageInfo pkgInfo;
                List deepLinks;
                String deepLinkPair;
                for (Iterator i = packs.iterator(); i.hasNext(); ) {
                    pkgInfo = (PackageInfo) i.next();
                    deepLinks = findDeepLinks(pkgInfo, context);
                    deepLinkPair = pkgInfo.packageName + ": ";
                    if (deepLinks.size() > 0) {
                        deepLinkPair = deepLinkPair + deepLinks;
                        packDeepLinks.add(deepLinkPair);
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including an unknown package name, is logged and yields the list as it
            // stood, empty in the single-package case.
            LogHelper.logDebug("shieldx_FindSecretCodes", "getDeepLinks: " + e);
        }

        return packDeepLinks;
    }
}
