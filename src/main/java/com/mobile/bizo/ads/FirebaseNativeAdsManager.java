package com.mobile.bizo.ads;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.common.LocaleHelper;
import com.mobile.bizo.common.Log;
import com.mobile.bizo.content.DownloadableContentLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Helper class for managing native ads built from downloaded content.
 * 
 * Each ad entry may have the fields:
 * text - String - text to be shown on ad, with optional per-language variants
 * link - String - link that user will be redirected to while clicking the ad
 * icon - String - url of icon that will be placed on ad
 * image - String - url of image that will be placed on ad, with optional per-language variants
 * description - String - ad description, with optional per-language variants
 * package - String - package name of app that ad is showing; taken from the link if missing
 * 
 * Note:
 * - ads whose package is in the skipped set are left out.
 */
public class FirebaseNativeAdsManager extends DownloadableContentLoader {

    public FirebaseNativeAdsManager(Context context, String folder, String firebasePathKey) {
        super(context, folder, firebasePathKey);
        // Values of these fields are treated as files to download. The last label is "image" plus
        // the lowercased current language with no separator, e.g. "imagede".
        setDownloadableLabels("icon", "image", "image"+LocaleHelper.getCurrentLanguage().toLowerCase());
    }

    public List getData() {
        Set<String> skipPackages = new HashSet<String>();
        // By default the app's own package is skipped, so it is never advertised to itself.
        skipPackages.add(context.getApplicationInfo().packageName);

        return getData(skipPackages);
    }

    public List getData(Set<String> skipPackages) {
        List result = new ArrayList();
        // i advances only for accepted ads, so ids run 0..n-1 in result order with no gaps.
        int i = 0;

        for (Map entry : (List<Map>) getParsedParams()) {
            // Any entry that throws while being built, such as a non-String field causing a
            // ClassCastException, is logged and skipped. The other entries still load.
            try {
                String text = (String) entry.get("text");
                String link = (String) entry.get("link");

                String icon = (String) entry.get("icon");
                String iconFile = getDownloadableFile(icon).getAbsolutePath();

                String image = (String) entry.get("image");
                // The image is optional and gives a null default image file. The icon is resolved
                // unconditionally.
                String imageFile = (!TextUtils.isEmpty(image)) ? getDownloadableFile(image).getAbsolutePath() : null;

                String packageName = (String) entry.get("package");

                if (TextUtils.isEmpty(packageName))
                    packageName = getPackageFromLink(link);

                NativeAdData data = new NativeAdData(i, text, icon, packageName, link);
                data.setDefaultText(text);
                data.setTextPerLanguage(NativeAdData.createLanguageMap("text", entry));
                data.setIconFilepath(iconFile);
                data.setDefaultDescription((String) entry.get("description"));
                data.setDescriptionPerLanguage(NativeAdData.createLanguageMap("description", entry));
                Map imageUrls = NativeAdData.createLanguageMap("image", entry);
                data.setImageUrlPerLanguage(imageUrls);
                data.setDefaultImageFile(imageFile);
                HashMap<String, String> imageFiles = new HashMap<String, String>();
                // Each per-language image URL is mapped to its local file under the same language
                // key.
                for (Map.Entry imageEntry : (Set<Map.Entry>) imageUrls.entrySet()) {
                    imageFiles.put((String) imageEntry.getKey(), getDownloadableFile((String) imageEntry.getValue()).getAbsolutePath());
                }
                data.setImageFilepathPerLanguage(imageFiles);

                // Validity and the skip set are checked only after the ad is fully built.
                if (data.isValid() && !skipPackages.contains(packageName)) {
                    result.add(data);
                    i++;
                }
            } catch (Throwable t) {
                Log.e("FirebaseNativeAdsManager", "Failed to create downloaded native ad data", t);
            }
        }

        return result;
    }

}
