/* Stand-in for a package-info helper of the JPush core (not served by any registry here): only the members this app calls. */
package cn.jiguang.g;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Looks up an installed package and turns it into the values a package report carries.
 */
public final class d {

    /** An installed package with its label. */
    public static final class Pkg {
        final PackageInfo info;
        final String label;

        Pkg(PackageInfo info, String label) {
            this.info = info;
            this.label = label;
        }
    }

    /** The values of an installed app as reported. */
    public static final class App {
        public final String packageName;
        public final String name;
        public final String versionName;
        public final int versionCode;
        public final long installTime;

        App(String packageName, String name, String versionName, int versionCode, long installTime) {
            this.packageName = packageName;
            this.name = name;
            this.versionName = versionName;
            this.versionCode = versionCode;
            this.installTime = installTime;
        }
    }

    private d() {
    }

    /** The installed package, or null when it is not installed. */
    public static Pkg a(Context context, String packageName) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(packageName, 0);
            String label = null;
            if (info.applicationInfo != null) {
                CharSequence cs = info.applicationInfo.loadLabel(pm);
                label = cs == null ? null : cs.toString();
            }
            return new Pkg(info, label);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("deprecation")
    public static App a(Pkg pkg) {
        if (pkg == null) {
            return null;
        }
        PackageInfo info = pkg.info;
        return new App(info.packageName, pkg.label, info.versionName, info.versionCode, info.firstInstallTime);
    }
}
