/*
 * Shows one modal, non-cancelable progress dialog on the game activity with a 119-second timeout.
 * Every public entry point is synchronized, because the static dialog, message and timer are
 * shared between the UI caller and the Timer thread. If the timer fires while it is still current,
 * the dialog is dismissed and a TIME_OUT exception message is sent to the activity's handler.
 */
package cyvatro.bubble.breaker.util;

import android.app.ProgressDialog;
import android.util.Log;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.view.GameApplication;

public class ProgressDialogUtil
{
	private static ProgressDialog s_pd = null;

	private static String s_message = null;

	private static Timer s_cleanupTimer = null;

	/**
	 * Re-shows the remembered message, which also restarts the timeout. s_message is cleared only
	 * by dismiss.
	 */
	public static void recover()
	{
		if (s_message != null)
		{
			show(s_message);
		}
	}

	public static synchronized void show(String message)
	{
		// Dismissing first keeps at most one dialog and one timer alive.
		dismiss();
		// The task keeps its own timer so timerUp can tell whether it has since been replaced.
		final Timer timer = s_cleanupTimer = new Timer();
		s_cleanupTimer.schedule(new TimerTask()
		{

			@Override
			public void run()
			{
				// Runs on the Timer thread: dismisses the dialog and sends a TIME_OUT exception
				// message to the activity's handler, unless a later show() or dismiss() has
				// already replaced or cancelled this timer.
				timerUp(timer);
			}
		}, 119000); // 119 seconds

		s_message = message;
		try
		{
			s_pd = ProgressDialog.show(GameApplication.getGameActivity(), GameApplication.getGameActivity().getResources().getString(R.string.PLEASE_WAIT),
					message, true, false);
		}
		catch (Exception e)
		{
			// The dialog failed, so a toast shows the text instead. s_message stays set, so
			// recover can try the dialog again.
			s_pd = null;
			cancelTimer();
			Toast.makeText(GameApplication.getGameActivity(), message, Toast.LENGTH_LONG).show();
		}
	}

	private static synchronized void timerUp(Timer timer)
	{
		// A timer replaced by a later show, or cancelled by dismiss, is ignored.
		if (timer != s_cleanupTimer)
			return;
		cancelTimer();
		dismiss();
		GameApplication.getGameActivity().getHandler().sendMessage(
				MessageUtil.createExceptionMessage(GameApplication.getGameActivity().getResources().getString(R.string.TIME_OUT)));
	}

	public static synchronized void dismiss()
	{
		try
		{
			if (s_pd != null)
			{
				s_pd.dismiss();
			}
			s_message = null;
			s_pd = null;
			cancelTimer();
		}
		catch (Exception e)
		{
			Log.d("CyvaTro", "dismiss() exceptioned: " + e.getMessage());
		}
	}

	/**
	 * Not synchronized itself, but it is only called from synchronized methods that hold the class
	 * lock.
	 */
	private static void cancelTimer()
	{
		try
		{
			if (s_cleanupTimer != null)
			{
				s_cleanupTimer.cancel();
				s_cleanupTimer = null;
			}
		}
		catch (Exception e)
		{
			Log.d("CyvaTro", "cancelTimer() exceptioned: " + e.getMessage());
		}
	}
}
