/*
 * Reports whether the calling process is in the foreground by finding its own pid among the
 * running app processes and checking that entry's importance.
 */
package galnofen.android.impl.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;

import java.util.List;

public class ProcessUtil {
	public static boolean isCurrentProcessInForeground(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningAppProcessInfo> runningProcesses = am != null ? am.getRunningAppProcesses() : null;
		if (runningProcesses != null) {
			for (RunningAppProcessInfo appInfo : runningProcesses) {
				if (appInfo.pid == android.os.Process.myPid()) {
					return appInfo.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
				}
			}
		} else {
			// assume app is in foreground
			return true;
		}
		// Reached only when a process list exists but holds no entry for this pid.
		return false;
	}

}
