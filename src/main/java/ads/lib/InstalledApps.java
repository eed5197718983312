package ads.lib;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.util.ArrayList;
import java.util.List;

public class InstalledApps {
	// package names of the apps installed on the device, so the ad server can skip them
	public static List<String> getInstalledPackages(Activity activity) {
		List<String> packages = new ArrayList<String>();
		for (PackageInfo info : activity.getPackageManager().getInstalledPackages(0)) {
			packages.add(info.packageName);
		}
		return packages;
	}
}
