package com.renlanix.bruce;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BruceRebootHandler extends BroadcastReceiver 
{
	/**
	 * Nothing is done on this broadcast, so alarms are not restored here.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Nothing is done on this broadcast.
	}
}
