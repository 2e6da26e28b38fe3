/*
 * Shows a title-less popup with an optional title and message. With no callback it inflates the
 * plain hint layout; with one it inflates an ok/cancel layout where ok calls the callback before
 * closing. Title, message and the disabled-cancel flag travel in the arguments and are read back
 * in onCreate, while the callback is held in a field set by newInstance. ConfigFDlg opens it with
 * donothingOk for its error popups.
 */
package cyvatro.bubble.breaker.view;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cyvatro.bubble.breaker.R;

public class HintFDlg extends DialogFragment {

	private String title = null;
	private String message = null;
	
    private Button ok = null;
    private Button cancel = null;
    
    private boolean diabledCancel = false;
    
    /**
     * This is set directly by newInstance rather than stored in the arguments, so a fragment
     * recreated by the framework has it null and shows the plain layout.
     */
    private HintFdlgCallback hintCallback = null;
    
	/**
	 * The shorter overloads default to no callback, which gives the plain layout with no buttons
	 * wired, and to cancel enabled.
	 */
	public static HintFDlg newInstance(String title, String message) {
		return newInstance(title, message, null);
	}
	
	public static HintFDlg newInstance(String title, String message, HintFdlgCallback hintCallback) {
        return newInstance(title, message, hintCallback, false);
	}
	
	public static HintFDlg newInstance(String title, String message, HintFdlgCallback hintCallback, boolean disableCancel) {
		HintFDlg fdlg = new HintFDlg();
		fdlg.hintCallback = hintCallback;
		
		Bundle argsBundle = new Bundle();
		argsBundle.putString("title", title);
		argsBundle.putString("message", message);
		argsBundle.putBoolean("diabledCancel", disableCancel);
		fdlg.setArguments(argsBundle);
		return fdlg;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		title =  getArguments().getString("title");
		message =  getArguments().getString("message");
		diabledCancel = getArguments().getBoolean("diabledCancel");
	}
		
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		// This gradient runs white to black, lighter than the grey used by the other dialogs.
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, 
				new int[]{Color.WHITE, Color.BLACK});
		getDialog().getWindow().setBackgroundDrawable(bg);
		
		View v;
		if (hintCallback == null)
		   v = inflater.inflate(R.layout.hint, container, false);
		else
		   v = inflater.inflate(R.layout.hint_ok_cancel, container, false);
		
		if (hintCallback != null)
		{
		   ok = (Button) v.findViewById(R.id.ok);
	   	   cancel = (Button) v.findViewById(R.id.cancel);
		
		   ok.setOnClickListener(clickHandler);
		   cancel.setOnClickListener(clickHandler);
		   
		   // This only applies when a callback is present; it also blocks back and outside taps,
		   // so only ok can close the popup.
		   if (diabledCancel == true)
		   {
			   cancel.setEnabled(false);
			   setCancelable(false);
		   }
		}
		
		if (title != null)
		{
			TextView titleText = (TextView) v.findViewById(R.id.titleText);
			titleText.setText(title);
		}
		
		if (message != null)
		{
			TextView messageText = (TextView) v.findViewById(R.id.hint1);
			messageText.setText(message);
		}
		
		return v;
	}
    
    private View.OnClickListener clickHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			// This handler is attached only when hintCallback is non-null, so the ok call always
			// has a target. Cancel does nothing extra, and both buttons dismiss.
			if (v == ok)
				hintCallback.ok();
			else if (v == cancel)
				;
			
			dismiss();
		}
	};
	
	public interface HintFdlgCallback {
 		public void ok();
	}
	
	/**
	 * A no-op callback for popups that only need acknowledging; passing it still selects the
	 * ok/cancel layout.
	 */
	public static HintFdlgCallback donothingOk = new HintFdlgCallback() {
		
		@Override
		public void ok() {}
	};
}
