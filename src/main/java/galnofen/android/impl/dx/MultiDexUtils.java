package galnofen.android.impl.dx;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Where the app's dex files are: the APK itself and the secondary dex files that MultiDex
 * extracted (code_cache/secondary-dexes/APK.classesN.zip).
 */
public class MultiDexUtils {
    public static List<String> getSourcePaths(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        List<String> paths = new ArrayList<String>();
        paths.add(info.sourceDir);
        File dexDir = new File(info.dataDir, "code_cache" + File.separator + "secondary-dexes");
        String prefix = new File(info.sourceDir).getName() + ".classes";
        for (int i = 2; new File(dexDir, prefix + i + ".zip").isFile(); i++) {
            paths.add(new File(dexDir, prefix + i + ".zip").getAbsolutePath());
        }
        return paths;
    }
}
