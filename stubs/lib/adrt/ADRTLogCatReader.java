// Stand-in for the IDE's logcat bridge (adrt): the IDE is a host program not on these machines, so this does nothing.
package adrt;

import android.content.Context;

public class ADRTLogCatReader {
	public static void onContext(Context context, String debuggerPackageName) {
	}
}
