// Stand-in for the W3i advertiser SDK: the app runs it reports are kept, by app id, in memory. Nothing is sent.
package com.w3i.advertiser;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class W3iConnect {
	public static final List<Integer> reportedAppRuns = new ArrayList<Integer>();

	public W3iConnect(Context context, boolean flag) {
	}

	public void appWasRun(int appId) {
		reportedAppRuns.add(appId);
	}
}
