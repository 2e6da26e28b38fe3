/*
 * Holds the mutable per-game selection, tracking and status flags that other classes read and
 * write directly through GameApplication.getGameState(); reset puts most of them back to their
 * starting values.
 */
package cyvatro.bubble.breaker.view;

import java.util.ArrayList;

import cyvatro.bubble.breaker.model.DatedGameInfo;
import cyvatro.bubble.breaker.model.LocInfo;

public class GameState {
	// When clicking on the move, the row and column are recored for next a move if is connnected with ajacent 
    public byte _selectRow = -1;
    public byte _selectCol = -1;
    public ArrayList<LocInfo> _prevConnectedBubbles = null;
    public int _prevMoveY = -1;
    public boolean _checkCollaps = false;
    public byte _trackBallX = 5;
    public byte _trackBallY = 6;
    public boolean _refreshOnly = false;
    public boolean _gameOver = false;
    public boolean _tryingToConnect = false;
    public boolean _submittedScore = false;
    public boolean _autoSubmittingInProgress = false;
    
    public boolean _justUndo = false;
    
    public boolean _localGame = false;
    
    public boolean _review = false;

    public int _scrollYOnDown = 0;
    
    public DatedGameInfo _datedGameInfo = new DatedGameInfo("", "");
    
    /**
     * Sets the fields back to their initial values, except that _localGame becomes true.
     * _justUndo, _review and _scrollYOnDown are left unchanged, and _datedGameInfo is replaced by
     * a new empty instance.
     */
    public void reset()
    {
    	_autoSubmittingInProgress = false;
 	    _selectRow = -1;
 	    _selectCol = -1;
 	    _prevConnectedBubbles = null;
 	    _prevMoveY = -1;
 	    _checkCollaps = false;
        _trackBallX = 5;
        _trackBallY = 6;
        _refreshOnly = false;
        _gameOver = false;
        _tryingToConnect = false;
        _submittedScore = false;
        _localGame = true;
        _datedGameInfo = new DatedGameInfo("", "");
    }
}
