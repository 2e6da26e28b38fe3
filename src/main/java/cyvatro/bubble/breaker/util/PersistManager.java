package cyvatro.bubble.breaker.util;

import android.app.Activity;
import android.content.Context;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.base.AppSettings;
import cyvatro.bubble.breaker.base.Constants;
import cyvatro.bubble.breaker.persist.PersistData;
import cyvatro.bubble.breaker.view.HintFDlg;

/**
 * Singleton that must be initialize()d with an Activity before get() returns non-null; that
 * Activity opens files and shows error dialogs.
 */
public class PersistManager
{
	
	private static PersistManager s_persistManager = null;
	
	private PersistManager(Activity context)
	{
		this.context = context;
	}
	
	public static PersistManager get()
	{
		return s_persistManager;
	}
	
	public static void initialize(Activity context)
	{
		s_persistManager = new PersistManager(context);
	}
	
	// The following objects are used as data streams:
	private ObjectOutputStream objectOutputStream = null;
	private ObjectInputStream objectInputStream = null;
	private FileOutputStream fileOutputStream = null;
	private FileInputStream fileInputStream = null;
	
	private Activity context = null;
	
	/**
	 * Writes savedObject by Java serialization to app-private storage, replacing any existing
	 * file. Errors show a dialog instead of being thrown, so callers cannot tell whether the save
	 * succeeded.
	 */
	public void save(String fileName, Object savedObject)
	{
		// The save() method accepts a filename and a saved Object. We then use
		// the openFileOutput() method to create our file. This method will
		// create private data that can be stored within the device. It is
		// important to note, that this data is restricted to our application and
		// cannot be read by other applications.
		// Upon executing the openFileOutput method an instance of
		// FileOutputStream() is returned back. This instance is now bound to
		// our fileOutputStream, which is declared outside of the method.
		
		try
		{
			fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		}
		catch (Exception e)
		{
			HintFDlg.newInstance(context.getResources().getString(R.string.ERROR), "Failed to create file - " + e.getMessage(),
					HintFDlg.donothingOk).show(context.getFragmentManager(), "error");
			return;
		}
		
		// The ObjectOutputStream class writes primitive data types and objects
		// to a stream.
		
		try
		{
			objectOutputStream = new ObjectOutputStream(fileOutputStream);
			objectOutputStream.writeObject(savedObject);
		}
		catch (FileNotFoundException fne)
		{
			HintFDlg.newInstance(context.getResources().getString(R.string.ERROR),
					"File not found. Saving aborted - " + fne.getMessage(),
					HintFDlg.donothingOk).show(context.getFragmentManager(), "error");
		}
		catch (IOException ioe)
		{
			HintFDlg.newInstance(context.getResources().getString(R.string.ERROR),
					"IOException. Saving aborted - " + ioe.getMessage(),
					HintFDlg.donothingOk).show(context.getFragmentManager(), "error");
		}
		try
		{
			if (fileOutputStream != null)
			{
				// Once we have written to a stream, we need to make sure the
				// resources are cleaned up of all data.
				fileOutputStream.close();
			}
			if (objectOutputStream != null)
			{
				// We also need to cleanup any resources for the
				// objectOutputStream.
				objectOutputStream.close();
			}
		}
		catch (Exception e)
		{
			HintFDlg.newInstance(context.getResources().getString(R.string.ERROR),
					"Exception happens while closing output resources - "
							+ e.getMessage(),
					HintFDlg.donothingOk).show(context.getFragmentManager(), "error");
		}
		
	}
	
	public void saveSettingsAndRanking(){
		// The active player's record is updated before the ranking is written, so ranking.ser
		// includes that player's latest state.
		PersistData.get().addUpdateGameRecord(AppSettings.get().getActivePlayerInfo());
		
		// Both files hold serialized objects; their classes must stay serialization-compatible or
		// retrieve() reports an error and returns null.
		save(Constants.SETTINGS_FILE, AppSettings.get().getActivePlayerInfo());
		save(Constants.RANKING_FILE, PersistData.get().retrieveGameRecords());
	}
	
	/**
	 * Returns null silently when the file is missing and null after an error dialog on other read
	 * failures; callers must null-check and cast.
	 */
	public Object retrieve(String fileName)
	{
		// The retrieve() method accepts a filename and returns an Object. We
		// then use the openFileInput() method to read the specified file.
		// Inturn, this method will return a new instance
		// of FileInputStream() and bind it to our fileInputStream variable.
		
		Object result = null;
		
		try
		{
			fileInputStream = context.openFileInput(fileName);
			
			objectInputStream = new ObjectInputStream(
					fileInputStream);
			// When we deserialize an object from our file, our code must be
			// wrapped inside a try/catch block. Because we do not know what
			// code will be read in from the file, we must be certain to catch
			// all generic exceptions including a ClassNotFoundException.
			
			// This line creates a new object from the deserialized objectInput
			// Stream.
			result = objectInputStream.readObject();
			
			
		}
		catch (ClassNotFoundException cne)
		{
			HintFDlg.newInstance(context.getResources().getString(R.string.ERROR),
					"Class not found. Retrieving aborted - " + cne.getMessage(),
					HintFDlg.donothingOk).show(context.getFragmentManager(), "error");
		}
		catch (FileNotFoundException e)
		{
			// A missing file simply yields null.
		}
		catch (IOException ioe)
		{
			HintFDlg.newInstance(context.getResources().getString(R.string.ERROR),
					"IOException. Retrieving aborted - " + ioe.getMessage(),
					HintFDlg.donothingOk).show(context.getFragmentManager(), "error");
		}
		try
		{
			if (fileInputStream != null)
			{
				// Once we have read from a stream, we need to make sure the
				// resources are cleaned up of all data.
				fileInputStream.close();
			}
			if (objectInputStream != null)
			{
				// We also need to cleanup any resources for the
				// objectInputStream.
				objectInputStream.close();
			}
		}
		catch (Exception e)
		{
			HintFDlg.newInstance(context.getResources().getString(R.string.ERROR),
					"Exception happens while closing input resources - "
							+ e.getMessage(),
					HintFDlg.donothingOk).show(context.getFragmentManager(), "error");
		}
		
		return result;
	}
	
}
