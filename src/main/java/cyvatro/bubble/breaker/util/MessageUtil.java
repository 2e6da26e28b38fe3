/*
 * Builds android.os.Message objects for handlers. Each is taken from the platform pool through
 * Message.obtain and carries a new Bundle keyed by a Constants entry. The add-point message
 * carries a count beside the points, and the others carry a single value.
 */
package cyvatro.bubble.breaker.util;

import android.os.Bundle;
import android.os.Message;

import cyvatro.bubble.breaker.base.Constants;

/**
 * Helper class for creating messages.
 * 
 */
public class MessageUtil
{
	
	public static Message createExceptionMessage(String exceptionMessage)
	{
		Bundle b = null;
		Message message = Message.obtain();
		b = new Bundle();
		// A null text is stored as an empty string, so the bundle always holds a String under this
		// key.
		exceptionMessage = exceptionMessage == null ? "" : exceptionMessage;
		b.putString(Constants.EXCEPTION_KEY, exceptionMessage);
		message.setData(b);
		return message;
	}
	
	
	public static Message createDismissMessage()
	{
		Bundle b = null;
		Message message = Message.obtain();
		b = new Bundle();
		// Only the key matters here, and its value is empty.
		b.putString(Constants.DISMISS_KEY, "");
		message.setData(b);
		return message;
	}
	
	public static Message createAddPointMessage(int addPoints, long countNum)
	{
		Bundle b = null;
		Message message = Message.obtain();
		b = new Bundle();
		b.putInt(Constants.ADD_POINTS, addPoints);
		// The long count travels together with the points in the same bundle.
		b.putLong(Constants.ADD_POINTS_COUNT_NUM, countNum);
		message.setData(b);
		return message;
	}
	
	public static Message createEndPointMessage(int totalPoints)
	{
		Bundle b = null;
		Message message = Message.obtain();
		b = new Bundle();
		
		b.putInt(Constants.END_ADD_POINTS, totalPoints);
		
		message.setData(b);
		return message;
	}
	
	public static Message createBreakBubbleMessage()
	{
		Bundle b = null;
		Message message = Message.obtain();
		b = new Bundle();
		// Fixed values: 1 for a break, and 0 for newly initialized bubbles below.
		b.putInt(Constants.BREAK_BUBBLE, 1);
		message.setData(b);
		return message;
	}
	
	public static Message createNewlyInitializedBubblesMessage()
	{
		Bundle b = null;
		Message message = Message.obtain();
		b = new Bundle();
		b.putInt(Constants.NEWLY_INITAILIZED_BUBBLES, 0);
		message.setData(b);
		return message;
	}
	
}
