/*
 * Sleeps in the background for the first given time in milliseconds, then passes whether the sleep
 * finished without interruption, along with the stored activity, to the subclass.
 */
package cyvatro.bubble.breaker.base;

import android.app.Activity;
import android.os.AsyncTask;

public abstract class AyncSleep<Progress> extends AsyncTask<Long, Progress, Boolean>
{
	protected Activity _activity = null;
	
	public void execute(Activity activity, Long... time)
	{
		_activity = activity;
		super.execute(time);
	}
	
	protected Boolean doInBackground(Long... time)
	{
		try
		{
			// Only the first value is used, so execute(activity, 400L) waits 400 ms.
			Thread.sleep(time[0]);
		}
		catch(InterruptedException e){
			e.printStackTrace();
			return false;
		}
			
		return true;
	}
	
	protected void onPostExecute(Boolean result)
	{
		absPostExecute(result, _activity);
	}
	
	public abstract void absPostExecute(Boolean result, Activity activity);
}
