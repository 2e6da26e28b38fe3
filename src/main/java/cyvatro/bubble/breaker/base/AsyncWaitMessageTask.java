/*
 * Runs a subclass's background work while a non-cancelable progress dialog shows a message over
 * the given activity, then hands the Boolean result to the subclass and removes the dialog. Start
 * it through the three-argument execute, because that call creates the dialog that onPreExecute
 * shows.
 */
package cyvatro.bubble.breaker.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

public abstract class AsyncWaitMessageTask<Params> extends AsyncTask<Params, Void, Boolean> {
	protected Activity activity = null;
	private ProgressDialog progressDialog = null;
	private String waitMessage = null;
	
	/**
	 * Stores the activity and message and builds the dialog before starting the task, so they are
	 * ready when onPreExecute runs.
	 */
	public void execute(	Activity parentActivity,
							String message, 
							Params... pars)
	{
		this.activity = parentActivity;
		this.progressDialog = new ProgressDialog(activity);
		this.waitMessage = message;
		super.execute(pars);
	}
	
	@Override
	protected void onPreExecute()
	{
		progressDialog.setMessage(waitMessage);
		progressDialog.setCancelable(false);
		progressDialog.show();
	}
	
	@Override
	protected Boolean doInBackground(Params... pars)
	{
		return doInBackgroundAbs(pars);
	}
	
	@Override
	protected void onPostExecute(Boolean result)
	{
		// The finally block dismisses the dialog even when onPostExecuteAbs throws, so the screen
		// is not left blocked.
		try{
			this.onPostExecuteAbs(result);
		}finally{
			if (progressDialog.isShowing()){
				progressDialog.dismiss();
			}
		}	
	}
	
	protected abstract Boolean doInBackgroundAbs(Params... pars);
	
	protected abstract void onPostExecuteAbs(Boolean result);
}
