/*
 * Plays short sound effects and chained background music, each gated by the active player's
 * settings. Every effect gets its own MediaPlayer that releases itself on completion, so effects
 * can overlap. Background music uses one shared player. When a track ends, its completion listener
 * releases it, advances _currentPlayIndex and calls playBackgroundMusic again, so tracks follow
 * one another and wrap to the start of the list.
 */
package cyvatro.bubble.breaker.util;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.base.AppSettings;

public class CyvaTroMediaPlayer
{
	
	private static MediaPlayer mediaBackgroundPlayer = null;
	
	/**
	 * Twelve effect resources: playSoundInAudioList accepts indices 0 to 11, and any other index
	 * makes List.get throw.
	 */
	private static List<Integer> _audioList = Arrays.asList(R.raw.break1, R.raw.break2, R.raw.break3, R.raw.break4,
			R.raw.break5, R.raw.break6, R.raw.break7, R.raw.break8, R.raw.break9, R.raw.break10, R.raw.break11, R.raw.break12);
	
	private static List<Integer> _playList = new ArrayList<Integer>();
	
	/**
	 * Not reset when the music stops, so a restart resumes at the same list position.
	 */
	private static int _currentPlayIndex = 0;
	
	public static void playSound(int soundIdInRaw, final Context context)
	{
		if (!AppSettings.get().getActivePlayerInfo().isSoundOff())
		{
			MediaPlayer mediaPlayer = MediaPlayer.create(context, soundIdInRaw);
			
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				@Override
				public void onCompletion(MediaPlayer mp)
				{
					mp.stop();
					mp.release();
				}
			});
			
			mediaPlayer.start();
		}
	}
	
	public static void playBackgroundMusic(final Context context)
	{
		if (AppSettings.get().getActivePlayerInfo().isBackgroundMusic())
		{
			try
			{
				// The list is rebuilt on every call, so play-list setting changes take effect at
				// the next track.
				_playList.clear();
				String playList = AppSettings.get().getActivePlayerInfo().getPlayList();
				// Each of the first three characters switches on one track when it is '1'. For
				// example, "101" yields [petertarregashort, petergranadoshort, petergranadoshort].
				if (playList.charAt(0) == '1')
				{
					_playList.add(R.raw.petertarregashort);
				}
				if (playList.charAt(1) == '1')
				{
					_playList.add(R.raw.hatrang);
				}
				if (playList.charAt(2) == '1')
				{
					_playList.add(R.raw.petergranadoshort);
					// Added twice, so this track plays twice in a row before the list wraps.
					_playList.add(R.raw.petergranadoshort);
				}
				
				if (playList.length() != 0)
				{
					// With three entries, index 3 wraps to 0. If no track is enabled, get(0)
					// throws and the outer catch logs it, so nothing plays.
					if (_currentPlayIndex >= _playList.size())
						_currentPlayIndex = 0;
					
					mediaBackgroundPlayer = MediaPlayer.create(context, _playList.get(_currentPlayIndex));
					
					
					mediaBackgroundPlayer.setLooping(false);
					// When a track ends, move on to the next one in the play list
					mediaBackgroundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
					{
						@Override
						public void onCompletion(MediaPlayer mp)
						{
							try
							{
								mp.stop();
								mp.release();
								// The index is advanced before the recursive call, which assigns a
								// new player to mediaBackgroundPlayer.
								_currentPlayIndex++;
								playBackgroundMusic(context);
							}
							catch (Exception e)
							{
							}
						}
					});
					mediaBackgroundPlayer.start();
				}
			}
			catch (Exception e)
			{
				Log.d("CyvaTro", e.getMessage());
			}
		}
	}
	
	public static void stopPlayBackgroundMusic()
	{
		if (mediaBackgroundPlayer != null)
		{
			try
			{
				mediaBackgroundPlayer.stop();
				mediaBackgroundPlayer.release();
				// Nulled so a second stop call does nothing, and also nulled if stop or release
				// throws.
				mediaBackgroundPlayer = null;
			}
			catch (Exception e)
			{
				mediaBackgroundPlayer = null;
			}
		}
	}
	
	public static void playSoundInAudioList(int index, Context context)
	{
		playSound(_audioList.get(index), context);
	}

	public static void stopThenPlayBackgroundMusic(final Context context)
	{
		stopPlayBackgroundMusic();
		if(AppSettings.get().getActivePlayerInfo().isBackgroundMusic())
			playBackgroundMusic(context);
	}
}
