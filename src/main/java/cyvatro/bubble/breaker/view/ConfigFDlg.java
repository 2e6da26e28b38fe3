/*
 * Shows a settings dialog for the active player's name, password and option checkboxes, and from
 * it either creates a first user, switches to or updates a stored player, or deletes one.
 * newInstance puts the mode in the arguments, onCreate reads it back, and onCreateView fills the
 * widgets from AppSettings' active player and wires the save and delete buttons to onConfigSave
 * and onConfigDelete. Both of those pass through credentialValidation before they change
 * PersistData or AppSettings and write the settings and ranking files through PersistManager. Any
 * validation error appears as a HintFDlg popup and leaves this dialog open.
 */
package cyvatro.bubble.breaker.view;

import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.base.AppSettings;
import cyvatro.bubble.breaker.base.Constants;
import cyvatro.bubble.breaker.base.Literals;
import cyvatro.bubble.breaker.persist.PersistData;
import cyvatro.bubble.breaker.persist.PlayerInfo;
import cyvatro.bubble.breaker.persist.PlayerInfoComparator;
import cyvatro.bubble.breaker.util.CyvaTroMediaPlayer;
import cyvatro.bubble.breaker.util.PersistManager;

public class ConfigFDlg extends DialogFragment {
	/**
	 * Modes for newInstance: INIT_INSTALL and RECREATE_USER both hide most option boxes, disable
	 * delete, block cancelling and send save to createdFirstUser, while NORMAL edits the active
	 * player.
	 */
	public static final int INIT_INSTALL = 1;
	public static final int RECREATE_USER = 2;
	public static final int NORMAL = 3;
	public static final String s_serverDomain = "203.0.113.10";
	
	private EditText userName = null;
	private EditText userPassword = null;
	private CheckBox soundOn = null;
	private CheckBox threeD = null;
	private CheckBox oneTabBreakBubble = null;
	private CheckBox darkTheme = null;
	private CheckBox backgroundMusic = null;

	/**
	 * Overwritten in onCreate from the arguments, so this default only holds before onCreate runs.
	 */
	private Integer mode = ConfigFDlg.INIT_INSTALL;
    
	/**
	 * The mode goes into the arguments Bundle rather than a field so that it is restored when the
	 * framework recreates the fragment; a null mode throws when putInt unboxes it.
	 */
	public static ConfigFDlg newInstance(Integer mode) {
		ConfigFDlg configDlg = new ConfigFDlg();
		Bundle argsBundle = new Bundle();
		argsBundle.putInt("mode", mode);
		configDlg.setArguments(argsBundle);	
		return configDlg;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
		mode =  getArguments().getInt("mode");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// requestFeature has to run before the dialog's content is added, which is why it comes
		// before the layout is inflated and returned.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// With BOTTOM_TOP the first color sits at the bottom, so the background fades from light
		// grey at the bottom to black at the top.
		int[] colors = {Color.parseColor("#bfbfbf"), Color.BLACK};
		GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
		getDialog().getWindow().setBackgroundDrawable(bg);
		
		View v = inflater.inflate(R.layout.configfdlg, container, false);
		
		// Sound
		soundOn = (CheckBox)v.findViewById(R.id.soundOn);
		// The box shows the inverse of the stored sound-off flag, and save writes back the inverse
		// of isChecked.
		soundOn.setChecked(!AppSettings.get().getActivePlayerInfo().isSoundOff());
		
		threeD = (CheckBox)v.findViewById(R.id.threeD);
		threeD.setChecked(AppSettings.get().getActivePlayerInfo().is3DBubbles());
		
		oneTabBreakBubble = (CheckBox)v.findViewById(R.id.oneTabBreakBubble);
		oneTabBreakBubble.setChecked(AppSettings.get().getActivePlayerInfo().isOneTapBreakBubbles());
		
		darkTheme = (CheckBox)v.findViewById(R.id.darkTheme);
		darkTheme.setChecked(AppSettings.get().getActivePlayerInfo().isDarkTheme());
		
		backgroundMusic = (CheckBox)v.findViewById(R.id.backgroundMusic);
		backgroundMusic.setChecked(AppSettings.get().getActivePlayerInfo().isBackgroundMusic());
		
		// user name
		userName  = (EditText)v.findViewById(R.id.userName);
		userName.setText(AppSettings.get().getActivePlayerInfo().getPlayerName());
		// Selects the whole prefilled name, and both mode branches below set the text again.
		userName.setSelection(0, userName.getText().length());
		
		// user password
		userPassword  = (EditText)v.findViewById(R.id.userPassword);
		// Masks typed characters; the stored password is never put into the field, because it is
		// cleared below.
		userPassword.setTransformationMethod(new PasswordTransformationMethod());
		
		TextView message = (TextView)v.findViewById(R.id.message);
		
		if (mode == ConfigFDlg.INIT_INSTALL
		 || mode == ConfigFDlg.RECREATE_USER)
   		{
			if (mode == ConfigFDlg.INIT_INSTALL)
				message.setText(GameApplication.getGameActivity().getResources().getString(R.string.CREATE_NAME_PASS_NOW));
			else
				message.setText(GameApplication.getGameActivity().getResources().getString(R.string.RECREATE_USER_NOW));
				
			// Clearing the name makes the typed name differ from the active one, so onConfigSave
			// runs credentialValidation before createdFirstUser.
			userName.setText("");
 			// Back and outside taps can't close the dialog here; with delete disabled, only a
 			// successful save through createdFirstUser dismisses it.
 			setCancelable(false);
			// threeD stays visible in setup modes, while the other four option boxes are hidden.
			soundOn.setVisibility(View.GONE);
			oneTabBreakBubble.setVisibility(View.GONE);
			backgroundMusic.setVisibility(View.GONE);
			darkTheme.setVisibility(View.GONE);
			
			// don't allow delete during this situation
			v.findViewById(R.id.delete).setEnabled(false);
   		}
		else
   		{
   		   	message.setText(GameApplication.getGameActivity().getResources().getString(R.string.SETTING_MESSAGE));
   			userName.setText(AppSettings.get().getActivePlayerInfo().getPlayerName());
   		}
		
		userPassword.setText("");
		
		Button save = (Button)v.findViewById(R.id.save);
		save.setOnClickListener(saveHandler);
		
		Button delete = (Button)v.findViewById(R.id.delete);
		delete.setOnClickListener(deleteHandler);
		
		// When the name field gains focus the caret moves to the end, which collapses the
		// whole-name selection made earlier.
		userName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			 
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                	userName.setSelection(userName.getText().length());
                }
            }
        });
		
		return v;
	}
	
	private View.OnClickListener saveHandler = new View.OnClickListener() {
		public void onClick(View v) 
		{
			onConfigSave();
		}
	};
	
	private View.OnClickListener deleteHandler = new View.OnClickListener() {
		public void onClick(View v) 
		{
			onConfigDelete();
		}
	};
	
	/**
	 * Checks run in a fixed order: empty name, name longer than Constants.MAX_LEN, a dot or blank
	 * in the name, password longer than MAX_LEN, empty password, and finally a stored record's
	 * password. Each failure shows a popup and returns false. An unknown name with a non-empty
	 * password passes. Example: typing "bob"/"x" while a stored bob has password "y" shows the
	 * incorrect-password popup and returns false.
	 */
	private boolean credentialValidation(String playerName, String playerPass)
	{
		boolean bValid = false;
		
		// validations
		if (playerName.equals(""))
		{
			HintFDlg.newInstance(GameApplication.getGameActivity().getResources().getString(R.string.ERROR), 
				 GameApplication.getGameActivity().getResources().getString(R.string.MESSAGE_INVALID_NAME),
				 HintFDlg.donothingOk).show(getFragmentManager(), "error");
			userName.requestFocus();
			return false;
		}
		
		// name length
		if (playerName.length() > Constants.MAX_LEN)
		{
			HintFDlg.newInstance(GameApplication.getGameActivity().getResources().getString(R.string.ERROR), 
					 Literals.MESSAGE_NAME_TOO_LONG,
					 HintFDlg.donothingOk).show(getFragmentManager(), "error");
			userName.requestFocus();
			return false;
		}
		
		// name special characters : dot / blank
		if (playerName.indexOf('.') >= 0
		 || playerName.indexOf(' ') >= 0)
		{
			HintFDlg.newInstance(GameApplication.getGameActivity().getResources().getString(R.string.ERROR), 
				 GameApplication.getGameActivity().getResources().getString(R.string.MESSAGE_CONTAIN_DOT_OR_BLANK),
				 HintFDlg.donothingOk).show(getFragmentManager(), "error");
			userName.requestFocus();
			return false;
		}
		
		// password length
		if (playerPass.length() > Constants.MAX_LEN)
		{
			HintFDlg.newInstance(GameApplication.getGameActivity().getResources().getString(R.string.ERROR), 
					 Literals.MESSAGE_PASS_TOO_LONG,
					 HintFDlg.donothingOk).show(getFragmentManager(), "error");
			userPassword.requestFocus();
			return false;
		}
		
		// password
		if (playerPass.equals(""))
		{
			HintFDlg.newInstance(GameApplication.getGameActivity().getResources().getString(R.string.ERROR), 
   			     GameApplication.getGameActivity().getResources().getString(R.string.MESSAGE_INVALID_PASS),
			     HintFDlg.donothingOk).show(getFragmentManager(), "error");
			userPassword.requestFocus();
		}
		else {
		   // A null result means no stored player has this name, which counts as valid so that a
		   // new player can be created.
		   PlayerInfo gr = PersistData.get().retrievePlayerInfo(playerName);
		
		   if (gr != null && !playerPass.equals(gr.getPlayerPass()))
		   {
			   HintFDlg.newInstance(GameApplication.getGameActivity().getResources().getString(R.string.ERROR), 
				    GameApplication.getGameActivity().getResources().getString(R.string.INCORRECT_PASSWORD),
				    HintFDlg.donothingOk).show(getFragmentManager(), "error");
		   }
		   else
		   {
			   bValid = true;
		   }
	    }
		
		return bValid;
	}
	
	/**
	 * Used by both setup modes: the game activity's server-user creation receives the name and
	 * password, and then this dialog closes.
	 */
	public void createdFirstUser(String playerName, String playerPass)
	{
		GameApplication.getGameActivity().createNewServerUser(playerName, playerPass);
		dismiss();
	}
	
	/**
	 * newPlayer is true only when the typed name differs from the active player's name, and only
	 * then are the credentials validated. Example: active "ann", typed "ann" with a blank password
	 * skips validation and saves just the option boxes.
	 */
	public void onConfigSave()
	{
		String playerName = userName.getText().toString();
		String playerPass = userPassword.getText().toString();
			
		boolean newPlayer = true;
		if (playerName.equals(AppSettings.get().getActivePlayerInfo().getPlayerName()))
			newPlayer = false;
		
		boolean ok = true;
		if (newPlayer)
		   ok = credentialValidation(playerName, playerPass);
		
		if (!ok) // error message already prompted
			;
		else if (mode == INIT_INSTALL
			  || mode == RECREATE_USER)
		{
			createdFirstUser(playerName, playerPass);
		}
		else
		{
			// NORMAL mode: a stored record means switching to or updating that player, and null
			// means creating a new one.
			PlayerInfo gr = PersistData.get().retrievePlayerInfo(playerName);
			
			// The active player takes the stored score, daily-game fields and UI preference; the
			// password is replaced and the server-valid flag cleared only when switching to a
			// different name. The stored record receives the checkbox options and is written back.
			if (gr != null)
			{
				AppSettings.get().getActivePlayerInfo().setPlayerName(playerName);
				if (newPlayer)
				{
					AppSettings.get().getActivePlayerInfo().setPlayerPass(playerPass);
					AppSettings.get().getActivePlayerInfo().setValidServerPlayer(false);
				}
				AppSettings.get().getActivePlayerInfo().setScore(gr.getScore());
				AppSettings.get().getActivePlayerInfo().setDailyGameDate(gr.getDailyGameDate());
				AppSettings.get().getActivePlayerInfo().setDailyGameScore(gr.getDailyGameScore());
				AppSettings.get().getActivePlayerInfo().setDailyGameMaxScore(gr.getDailyGameMaxScore());
				AppSettings.get().getActivePlayerInfo().setSoundOff(!soundOn.isChecked());
				AppSettings.get().getActivePlayerInfo().set3DBubbles(threeD.isChecked());
				AppSettings.get().getActivePlayerInfo().setOneTapBreakBubbles(oneTabBreakBubble.isChecked());
				AppSettings.get().getActivePlayerInfo().setDarkTheme(darkTheme.isChecked());
				AppSettings.get().getActivePlayerInfo().setBackgroundMusic(backgroundMusic.isChecked());
				AppSettings.get().getActivePlayerInfo().setUiPrefId(gr.getUiPrefId());
				
				gr.setSoundOff(!soundOn.isChecked());
				gr.set3DBubbles(threeD.isChecked());
				gr.setOneTapBreakBubbles(oneTabBreakBubble.isChecked());
				gr.setBackgroundMusic(backgroundMusic.isChecked());
				gr.setDarkTheme(darkTheme.isChecked());
				
				PersistData.get().addUpdateGameRecord(gr);
			}
			else
			{
				// Two PlayerInfo objects with equal values are built, one becoming the active
				// settings and one stored with the game records, so that later changes to one
				// object don't alter the other.
				PlayerInfo activePlayerInfo = new PlayerInfo(playerName, playerPass, Constants.PLAYER_INIT_SCORE,
						!soundOn.isChecked(),
						oneTabBreakBubble.isChecked(),
					    new java.util.Date(), 0, 0, threeD.isChecked());
				activePlayerInfo.setDarkTheme(darkTheme.isChecked());
				activePlayerInfo.setBackgroundMusic(backgroundMusic.isChecked());
										
				gr = new PlayerInfo(playerName, playerPass, Constants.PLAYER_INIT_SCORE, 
					    !soundOn.isChecked(),
						oneTabBreakBubble.isChecked(),
					    new java.util.Date(), 0, 0, threeD.isChecked());
				gr.setDarkTheme(darkTheme.isChecked());
				gr.setBackgroundMusic(backgroundMusic.isChecked());
				
				PersistData.get().addUpdateGameRecord(gr);
				
				AppSettings.get().setActivePlayerInfo(activePlayerInfo);
			}
	
			// Both branches end here, so the settings file and the ranking file are written after
			// every NORMAL-mode save.
			PersistManager.get().save(Constants.SETTINGS_FILE, AppSettings.get().getActivePlayerInfo());
			PersistManager.get().save(Constants.RANKING_FILE, PersistData.get().retrieveGameRecords());
			
			// A switched or new player gets its records sorted, is disconnected from the server if
			// connected, and starts a fresh local game; keeping the same name only repaints the
			// view.
			if (newPlayer)
			{
				Collections.sort(PersistData.get().retrieveGameRecords(), PlayerInfoComparator.get());
				
				if (!GameApplication.getGameActivity().isDisonnected())
			        GameApplication.getGameActivity().disconnectFromServer();
				
				GameApplication.getGameActivity().newLocalGame();
			}
			else
			    GameApplication.getGameActivity().getGameView().invalidateRefreshOnly();
			dismiss();
			
			// Runs after dismiss, so the music restart reflects the options just saved.
			CyvaTroMediaPlayer.stopThenPlayBackgroundMusic(GameApplication.getGameActivity());
		}
	}
	
	/**
	 * Unlike save, this always validates, so deleting even the active player needs the correct
	 * password. The last remaining record can't be deleted. If the active player is deleted, the
	 * active settings are refilled from PersistData's first profile, and then both files are
	 * written, the view is refreshed, the server connection is dropped and the dialog closes.
	 */
	public void onConfigDelete()
	{
		String playerName = userName.getText().toString();
		String playerPass = userPassword.getText().toString();
		
		boolean ok = credentialValidation(playerName, playerPass);
		
		if (!ok) // error message already prompted
			;
		else
		{
			PlayerInfo  gr = PersistData.get().retrievePlayerInfo(playerName);
			
			if (gr != null)
			{
				// A single remaining record means deletion would leave no profile to fall back on,
				// so it is refused with a popup.
				if (PersistData.get().retrieveGameRecords().size() == 1)
				{
					HintFDlg.newInstance(GameApplication.getGameActivity().getResources().getString(R.string.ERROR), 
    						 GameApplication.getGameActivity().getResources().getString(R.string.DELETE_LAST_NOT_ALLOW),
    						 HintFDlg.donothingOk).show(getFragmentManager(), "error");
					return;
				}
				
				boolean ret = PersistData.get().deleteGameRecord(gr);
				if (!ret)
					HintFDlg.newInstance(GameApplication.getGameActivity().getResources().getString(R.string.ERROR), 
						Literals.FAILED_TO_DELETE,
						HintFDlg.donothingOk).show(getFragmentManager(), "error");
				else
				{
					if (playerName.equals(AppSettings.get().getActivePlayerInfo().getPlayerName()))
					{
						// The active player was just removed, so the fields below are copied from
						// whichever profile PersistData returns first.
						gr = PersistData.get().getFirstPlayerProfile();
						
						AppSettings.get().getActivePlayerInfo().setScore(gr.getScore());
						AppSettings.get().getActivePlayerInfo().setSoundOff(gr.isSoundOff());
						AppSettings.get().getActivePlayerInfo().setOneTapBreakBubbles(gr.isOneTapBreakBubbles());
						AppSettings.get().getActivePlayerInfo().setDarkTheme(gr.isDarkTheme());
						AppSettings.get().getActivePlayerInfo().setBackgroundMusic(gr.isBackgroundMusic());
						AppSettings.get().getActivePlayerInfo().setPlayerName(gr.getPlayerName());
						AppSettings.get().getActivePlayerInfo().setPlayerPass(gr.getPlayerPass());
						AppSettings.get().getActivePlayerInfo().setPlayDate(gr.getPlayDate());
						AppSettings.get().getActivePlayerInfo().setDailyGameDate(gr.getDailyGameDate());
						AppSettings.get().getActivePlayerInfo().setDailyGameScore(gr.getDailyGameScore());
					}
					
					PersistManager.get().save(Constants.SETTINGS_FILE, AppSettings.get().getActivePlayerInfo());
					PersistManager.get().save(Constants.RANKING_FILE, PersistData.get().retrieveGameRecords());
					
			        GameApplication.getGameActivity().getGameView().invalidateRefreshOnly();
			        if (!GameApplication.getGameActivity().isDisonnected())
				       GameApplication.getGameActivity().disconnectFromServer();
				       // The if above controls only the disconnect call, so dismiss runs on every
				       // successful delete whatever the indentation suggests.
				       dismiss();
				    
				    CyvaTroMediaPlayer.stopThenPlayBackgroundMusic(GameApplication.getGameActivity());
				}
			}
			else
			{
				HintFDlg.newInstance(GameApplication.getGameActivity().getResources().getString(R.string.ERROR), 
						Literals.PLAYER_NOT_FOUND,
						HintFDlg.donothingOk).show(getFragmentManager(), "error");
			}
		}
	}
}
