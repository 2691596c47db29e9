/*
 * Turns the downloaded parameter entries into AppData objects for banners, dropping invalid
 * entries and excluded packages. The constructor registers "banner" with setDownloadableLabels,
 * and each entry's banner label is then passed to getDownloadableFile to get a local file path.
 */
package com.mobile.bizo.common;

import android.content.Context;
import android.text.TextUtils;

import com.mobile.bizo.content.DownloadableContentLoader;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FirebaseAppDataManager extends DownloadableContentLoader {
	private static final String TAG = "FirebaseAppDataManager";
	
	public FirebaseAppDataManager(Context context, String packageVersion, String paramsUrl) {
		super(context, packageVersion, paramsUrl);
		setDownloadableLabels("banner");
	}
	
	public List<AppData> getData() {
		Set<String> excludedPackages = new HashSet<String>();
		// By default only the app's own package is excluded, so it never lists itself.
		excludedPackages.add(context.getApplicationInfo().packageName);
		return getData(excludedPackages);
	}
	
	@SuppressWarnings("unchecked")
	public List<AppData> getData(Set<String> excludedApps) {
		List<AppData> appsData = new ArrayList<AppData>();
		// Counts only kept entries, so ids run 0, 1, 2 without gaps even when entries in between
		// are dropped.
		int i = 0;
		
		for (Map<String, Object> whaleAd : getParsedParams()) {
			try {
				String bannerLabel = (String) whaleAd.get("banner");
				String link = (String) whaleAd.get("link");
				AppData.Type dataType = getTypeFromLink(link);
				String defaultBannerFile = getDownloadableFile(bannerLabel).getAbsolutePath();
				
				String packageName = (String) whaleAd.get("package");
				// An entry without an explicit package falls back to one derived from its link.
				if (TextUtils.isEmpty(packageName)) {
					packageName = getPackageFromLink(link);
				}

				AppData appData = new AppData(i, bannerLabel, dataType, link);
				appData.setDefaultBannerFile(defaultBannerFile);
				appData.setPackageName(packageName);
				
				String textLabel = (String) whaleAd.get("text");
				appData.setDefaultText(textLabel);
				
				Map<String, String> textPerLanguage = AppData.createLanguageMap("text", whaleAd);
				appData.setTextPerLanguage(textPerLanguage);
                appData.setAdType(parseAdType((String)whaleAd.get("adtype")));
				
				if (appData.isValid() && !excludedApps.contains(packageName)) {
					appsData.add(appData);
					i++;
				}
			} catch (Throwable t) {
				Log.e(TAG, "Failed to create downloaded app data", t);
			}
		}
		
		return appsData;
	}
}
