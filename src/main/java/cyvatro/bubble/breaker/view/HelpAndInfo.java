/*
 * Shows an untitled dialog window with a grey-to-black gradient, filling its title and message
 * text from strings passed through newInstance. onCreate reads the strings back from the
 * arguments, onCreateView inflates the help layout and sets them, and both buttons only close the
 * dialog. It also declares a callback interface and a no-op instance of its own.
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

public class HelpAndInfo  extends DialogFragment {

	private String title = null;
	private String message = null;
	
    private Button ok = null;
    private Button cancel = null;
    
	/**
	 * Both strings are kept in the arguments Bundle, so they come back when the framework
	 * recreates the fragment.
	 */
	public static HelpAndInfo newInstance(String title, String message) {
		HelpAndInfo fdlg = new HelpAndInfo();
		
		Bundle argsBundle = new Bundle();
		argsBundle.putString("title", title);
		argsBundle.putString("message", message);
		fdlg.setArguments(argsBundle);
		return fdlg;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		title =  getArguments().getString("title");
		message =  getArguments().getString("message");
	}
		
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		
		int[] colors = {Color.parseColor("#bfbfbf"), Color.BLACK};
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		getDialog().getWindow().setBackgroundDrawable(bg);
		View v = inflater.inflate(R.layout.help_and_info, container, false);
		
		ok = (Button) v.findViewById(R.id.ok);
		cancel = (Button) v.findViewById(R.id.cancel);
		
		ok.setOnClickListener(clickHandler);
		cancel.setOnClickListener(clickHandler);
		
		// A null title or message leaves the layout's own text in that view.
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
    
    /**
     * One handler serves both ok and cancel, so either button just dismisses and nothing is
     * reported to the caller.
     */
    private View.OnClickListener clickHandler = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) 
		{
			dismiss();
		}
	};
	
	public interface HintFdlgCallback {
 		public void ok();
	}
	
	public static HintFdlgCallback donothingOk = new HintFdlgCallback() {
		
		@Override
		public void ok() {}
	};
}
