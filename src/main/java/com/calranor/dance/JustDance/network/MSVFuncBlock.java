/*
 * Runs a callback when a local broadcast with a given action arrives. The constructor registers a
 * receiver for that action, and each matching broadcast is passed to the callback. A block built
 * with destroyItSelf unregisters itself after the first broadcast; otherwise the owner has to call
 * destroyBlock().
 */
package com.calranor.dance.JustDance.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.calranor.dance.JustDance.MSVApplication;
import com.calranor.dance.JustDance.utility.Log;

public class MSVFuncBlock
{
	private boolean shouldDestroyBlock;
	private MSVFuncBlockCallback completionCallback;

	public MSVFuncBlock( String func, boolean destroyItSelf, MSVFuncBlockCallback callback)
	{
		super();
		shouldDestroyBlock = destroyItSelf;
		completionCallback = callback;
		// funcReceived is set by a field initializer, which runs before this constructor body, so
		// it already exists when it is registered here.
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).registerReceiver(this.funcReceived, new IntentFilter(func));
	}

	public void destroyBlock(){
		Log.d("MSVFuncBlock", "DEALLOC");
		LocalBroadcastManager.getInstance(MSVApplication.getContext()).unregisterReceiver(this.funcReceived);
		completionCallback = null;
	}

	private BroadcastReceiver funcReceived = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// After destroyBlock() the callback is null, so any broadcast still delivered is
			// ignored.
			if (completionCallback != null){
				completionCallback.onFuncBlockCompletion(intent);
				if (shouldDestroyBlock){
					destroyBlock();
				}
			}
		}
	};
	
	public interface MSVFuncBlockCallback
	{
		void onFuncBlockCompletion(Intent data);
	}
}
