/*
 * A dialog that shows one checkbox per background track, each ticked from the active player's play
 * list string. Saving packs the checkboxes back into that string in the same order, then stores
 * the player settings and game records, closes the dialog and restarts the background music.
 * Cancel only closes it.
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
import android.widget.CheckBox;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.base.AppSettings;
import cyvatro.bubble.breaker.base.Constants;
import cyvatro.bubble.breaker.persist.PersistData;
import cyvatro.bubble.breaker.util.CyvaTroMediaPlayer;
import cyvatro.bubble.breaker.util.PersistManager;

public class SelectMusicFDlg extends DialogFragment{

    public static final int INIT_INSTALL = 1;
    public static final int NORMAL = 2;

    public static final String s_serverDomain = "203.0.113.10";

    private CheckBox tarregaArabeCheckBox = null;
    private CheckBox tringCongSonHaTrangCheckBox = null;
    private CheckBox granadoDance5CheckBox = null;

    private Integer mode = INIT_INSTALL;

    private View.OnClickListener saveHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onConfigSave();
        }
    };

    private View.OnClickListener cancelHandler = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onCancel();
        }
    };

    /**
     * Puts the mode into the fragment arguments rather than a field, so onCreate can read it back
     * when the fragment is created.
     */
    public static SelectMusicFDlg newInstance(Integer mode) {
        SelectMusicFDlg configDlg = new SelectMusicFDlg();
        Bundle args = new Bundle();
        args.putInt("mode", mode);
        configDlg.setArguments(args);
        return configDlg;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mode = getArguments().getInt("mode");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Turns off the dialog title here, before the inflated view is returned as its content.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        int[] colors = {Color.parseColor("#bfbfbf"), Color.BLACK};
        GradientDrawable bg = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        getDialog().getWindow().setBackgroundDrawable(bg);
        View v = inflater.inflate(R.layout.select_music, container, false);

        // One '1'/'0' flag per track, in checkbox order
        String playList = AppSettings.get().getActivePlayerInfo().getPlayList();

        // Each checkbox reads a fixed index of the play list string (0, 1 and 2), so that string
        // must be at least three characters long. Otherwise charAt throws.
        tarregaArabeCheckBox = (CheckBox) v.findViewById(R.id.tarregaArabe);
        tarregaArabeCheckBox.setChecked(playList.charAt(0) == '1');
        tringCongSonHaTrangCheckBox = (CheckBox) v.findViewById(R.id.tringCongSonHaTrang);
        tringCongSonHaTrangCheckBox.setChecked(playList.charAt(1) == '1');
        granadoDance5CheckBox = (CheckBox) v.findViewById(R.id.granadoDance5);
        granadoDance5CheckBox.setChecked(playList.charAt(2) == '1');

        Button save = (Button) v.findViewById(R.id.save);
        save.setOnClickListener(saveHandler);

        Button cancel = (Button) v.findViewById(R.id.cancel);
        cancel.setOnClickListener(cancelHandler);


        return v;
    }

    /**
     * Builds the flags in the same order the checkboxes were read. For example, if only the first
     * and third boxes are ticked, the result is "101".
     */
    public void onConfigSave() {
        String musicSelection = "";

        musicSelection += tarregaArabeCheckBox.isChecked() ? "1" : "0";
        musicSelection += tringCongSonHaTrangCheckBox.isChecked() ? "1" : "0";
        musicSelection += granadoDance5CheckBox.isChecked() ? "1" : "0";

        AppSettings.get().getActivePlayerInfo().setPlayList(musicSelection);
        // Writes the updated player info to the settings file right after the play list changes.
        PersistManager.get().save(Constants.SETTINGS_FILE, AppSettings.get().getActivePlayerInfo());

        // Also writes the game records to the ranking file on every save, even though only the
        // play list was edited.
        PersistManager.get().save(Constants.RANKING_FILE, PersistData.get().retrieveGameRecords());

        this.dismiss();

        // Stops and restarts the background music once the new play list is stored.
        CyvaTroMediaPlayer.stopThenPlayBackgroundMusic(GameApplication.getGameActivity());
    }
    /**
     * Closes the dialog without touching the play list or saving anything.
     */
    public void onCancel() {
        this.dismiss();
    }
}
