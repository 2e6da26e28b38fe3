/*
 * Draws a bubble-breaking board and the score and ranking tables around it, and turns touch,
 * trackball and click input into selections and breaks. Input handlers only write selection and
 * flag fields in the shared GameState and call invalidate(). onDraw then reads those fields to
 * decide whether to break the stored group, highlight a new group, or only repaint, and it clears
 * _checkCollaps at the end of each pass. Delayed work, such as the one-tap break, the ready banner
 * and the score animation, is done by CountDownTimers that post messages to the activity's handler
 * instead of changing the view directly. Touch hit-testing uses the name and box coordinates
 * recorded in the last draw, so it matches what is on screen.
 */
package cyvatro.bubble.breaker.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import cyvatro.bubble.breaker.R;
import cyvatro.bubble.breaker.base.AppSettings;
import cyvatro.bubble.breaker.base.Constants;
import cyvatro.bubble.breaker.device.DeviceConfig;
import cyvatro.bubble.breaker.model.BubbleModel;
import cyvatro.bubble.breaker.model.LocInfo;
import cyvatro.bubble.breaker.model.PlayerScore;
import cyvatro.bubble.breaker.persist.DailyGameRecord;
import cyvatro.bubble.breaker.persist.PersistData;
import cyvatro.bubble.breaker.persist.PlayerInfo;
import cyvatro.bubble.breaker.persist.PlayerInfoComparator;
import cyvatro.bubble.breaker.util.Formatter;
import cyvatro.bubble.breaker.util.MessageUtil;
import cyvatro.bubble.breaker.util.CyvaTroMediaPlayer;
import cyvatro.bubble.breaker.util.PersistManager;

public class GameView extends View implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Pixel size of one bubble cell, 50 by default. initMisc overwrites it from DeviceConfig, and
     * it is static, so every instance shares the latest value.
     */
    public static int BUBBLE_SIZE = 50;
    /**
     * Horizontal offset added to every bubble and cursor rectangle; all board drawing is shifted
     * by this amount.
     */
    public static byte LEFT_BUBBLE_BOARD = 0;

    /**
     * Recomputed in initMisc. Neighbouring bubbles overlap by one pixel, so each extra row or
     * column adds BUBBLE_SIZE-1 pixels.
     */
    private static int BOARD_HEIGHT = BUBBLE_SIZE*13-12;
    private static int BOARD_WIDTH = BUBBLE_SIZE*11-10;
    /**
     * Five bubble bitmaps indexed by the model's color index (0..4), loaded by initBitmaps on
     * first use.
     */
    private Bitmap[] _drawingBmBubbles = null;
    private Bitmap _orangeStar = null;
    private Bitmap _greenStar = null;
    private Bitmap _purpleStar = null;
    private BubbleModel _bubbleModel = null;
    private Paint _bubblePaint = null;
    private Paint _titlePaint = null;
    private Paint _trackBallPaint = null; 
    private Paint _pointsOnBubblePaint = null;
    private Paint _pointsOnBubblePaintBlack = null;
    private Paint _selectPaint = null;
    private Paint _textPaint = null;
    private Paint _textPaintSmall = null;
    private Paint _boldTextPaint = null;
    private Paint _animateScoreTextPaint = null;
    private Paint _gameOverPaint = null;
    private Paint _rowBackgroundPaint = null;

    private byte _rows = 0;
    private byte _cols = 0;
    /**
     * Points the currently highlighted group would score; recomputed every draw and printed on the
     * cursor bubble.
     */
    private int _selectionPoints = 0;
    private int _maxDrawY = 0;
    private GameActivity _context = null;
    /**
     * Time of the last break, used to require at least Constants.BREAK_TIME_MS between two breaks.
     */
    private Date lastBreak = new Date();
    private boolean _newlyCentered = false;
    /**
     * Score animation state: points to show, and milliseconds left in the one-second flight (1000
     * means just started).
     */
    private int _addPoints = 0;
    private long _addPointsAnimationTimeLeft = 0;
    /**
     * Vertical ranges recorded while drawing, so onTouchEvent can tell which table a tap landed
     * in.
     */
    private int _startOnlinePlayerY = 0;
    private int _startYesterdayY = 0;
    private int _endYesterdayY = 0;
    private float _roundCornerVal = 4.0f;
    private int _letterWidth = 0;
    private int _rowApart = 0;

    /**
     * Baseline of the player and score line under the board; recomputed at the start of every
     * onDraw.
     */
    private static int GAME_INFO_Y;

    /**
     * Top of the ranking table, 1.3 rows below GAME_INFO_Y.
     */
    private static int RANKING_INFO_Y;

    /**
     * Style codes passed to drawBubble; the selected style adds an outline rectangle.
     */
    private int STYLE_BUBBLE = 0;
    private int STYLE_SELECTED_BUBBLE = 1;

    private GameState _state = null;
    /**
     * Starts at -1 so the first initBitmaps call sees a change and loads a bitmap set.
     */
    private int _uiPrefId = -1;
    /**
     * Name to text origin of each online player drawn last frame; rebuilt on every draw and used
     * for tap-to-toast.
     */
    private Map<String, Point> playerCoordinateMap = new HashMap<String, Point>();
    /**
     * Name to review box of each tappable yesterday entry from the last frame; a tap inside a box
     * loads that player's game.
     */
    private Map<String, RectF> yesterdayPlayerCoordinateMap = new HashMap<String, RectF>();

    /**
     * Measured bounds of "w", "www" and "wwww" in the text paint; _clipBounds1 serves as the
     * per-character width and height in touch hit tests.
     */
    private Rect _clipBounds1 = new Rect();
    private Rect _clipBounds3 = new Rect();
    private Rect _clipBounds4 = new Rect();
    /**
     * Vertical slack for name hit tests, set to half a letter width each draw.
     */
    private int _margin = 5;
    /**
     * Horizontal distance from the screen edge to the board, (screen width - board width)/2; added
     * to board x values when comparing them with touch x.
     */
    int _halfScreenBoardWidthDiff = 0;

    /**
     * Leaves the model, state and paints unset; only the three-argument constructor prepares the
     * view for drawing.
     */
    public GameView(Context context) {
        super(context);
    }

    /**
     * initMisc must run before initPaints, because the title and game-over text sizes read
     * BUBBLE_SIZE, which initMisc sets from DeviceConfig.
     */
    public GameView(GameActivity context, BubbleModel bubbleModel, GameState state) {
        super(context);
        _context = context; 
        _letterWidth = DeviceConfig.get().getLetterWidth();
        _rowApart = DeviceConfig.get().getRowApart();

        _uiPrefId = -1;
        _bubbleModel = bubbleModel;
        _state = state;
        initMisc();
        initPaints();
    }

    /**
     * Caches the board size, derives board pixel dimensions, registers the view as its own click
     * and focus listener, and loads the three star bitmaps.
     */
    private void initMisc() {
        _rows = _bubbleModel.getRows();
        _cols = _bubbleModel.getCols();
        BUBBLE_SIZE = DeviceConfig.get().getBubbleSize(); 
        // Example: 13 rows at size 50 gives 13*50-12 = 638 pixels.
        BOARD_HEIGHT = _rows*BUBBLE_SIZE-(_rows-1);
        BOARD_WIDTH = _cols*BUBBLE_SIZE-(_cols-1);

        setOnClickListener(this);
        setOnFocusChangeListener(this);
        // Focus is needed so trackball and click events reach this view in touch mode too.
        setFocusable(true); 
        setFocusableInTouchMode(true);

        _orangeStar = BitmapFactory.decodeResource(getResources(), R.drawable.orangestar);
        _greenStar = BitmapFactory.decodeResource(getResources(), R.drawable.greenstar);
        _purpleStar = BitmapFactory.decodeResource(getResources(), R.drawable.purplestar);
    }

    /**
     * Creates every Paint once. onDrawHelper re-colors most text and outline paints on each frame
     * for the theme, so the colors set here only persist for the bubble, row-background and
     * on-bubble points paints.
     */
    private void initPaints() {

        _titlePaint = new Paint();
        _titlePaint.setAntiAlias(true);
        _titlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        _titlePaint.setColor(Color.YELLOW);
        // Title text is two thirds of a bubble, for example 33 pixels at size 50.
        _titlePaint.setTextSize((int)(BUBBLE_SIZE*0.66));
        _titlePaint.setTypeface(Typeface.create(Typeface.MONOSPACE,Typeface.BOLD));

        _bubblePaint = new Paint();
        _bubblePaint.setAntiAlias(true);
        _bubblePaint.setStyle(Paint.Style.FILL_AND_STROKE);

        _rowBackgroundPaint = new Paint();
        _rowBackgroundPaint.setAntiAlias(true);
        _rowBackgroundPaint.setStyle(Paint.Style.FILL_AND_STROKE);

        _pointsOnBubblePaint = new Paint();
        _pointsOnBubblePaint.setAntiAlias(true);
        _pointsOnBubblePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        _pointsOnBubblePaint.setColor(Constants.POINTS_ON_BUBBLE_COLOR);
        _pointsOnBubblePaint.setStrokeWidth(0);
        _pointsOnBubblePaint.setTextSize(DeviceConfig.get().getTextSize());

        _pointsOnBubblePaintBlack = new Paint();
        _pointsOnBubblePaintBlack.setAntiAlias(true);
        _pointsOnBubblePaintBlack.setStyle(Paint.Style.FILL_AND_STROKE);
        _pointsOnBubblePaintBlack.setColor(Constants.DARK_TEXT_PAINT_COLOR);
        _pointsOnBubblePaintBlack.setStrokeWidth(0);
        _pointsOnBubblePaintBlack.setTextSize(DeviceConfig.get().getTextSize());

        _trackBallPaint = new Paint(); 
        _trackBallPaint.setAntiAlias(false); 
        _trackBallPaint.setStyle(Paint.Style.STROKE); 
        _trackBallPaint.setColor(Constants.TRACK_BALL_COLOR);
        _trackBallPaint.setStrokeWidth(DeviceConfig.get().getStrokeWidth());

        _selectPaint = new Paint(); 
        _selectPaint.setAntiAlias(false); 
        _selectPaint.setStyle(Paint.Style.STROKE); 
        _selectPaint.setColor(Constants.SELECTED_BUBBLE_COLOR);
        _selectPaint.setStrokeWidth(DeviceConfig.get().getStrokeWidth());
        
        _textPaint = new Paint(); 
        _textPaint.setAntiAlias(true); 
        _textPaint.setColor(Constants.WHITE_TEXT_PAINT_COLOR);
        _textPaint.setTextSize(DeviceConfig.get().getTextSize());
        _textPaint.setTypeface(Typeface.MONOSPACE);
        
        _textPaintSmall = new Paint(); 
        _textPaintSmall.setAntiAlias(true); 
        _textPaintSmall.setColor(Constants.WHITE_TEXT_PAINT_COLOR);
        // Small text is two thirds of the normal text size and is used for the star counts.
        _textPaintSmall.setTextSize(0.66f*DeviceConfig.get().getTextSize());
        _textPaintSmall.setTypeface(Typeface.MONOSPACE);
        
        _boldTextPaint = new Paint(); 
        _boldTextPaint.setAntiAlias(true); 
        _boldTextPaint.setColor(Constants.WHITE_TEXT_PAINT_COLOR);
        _boldTextPaint.setTextSize(DeviceConfig.get().getTextSize());
        _boldTextPaint.setTypeface(Typeface.create(Typeface.MONOSPACE,Typeface.BOLD));

        _animateScoreTextPaint = new Paint(); 
        _animateScoreTextPaint.setAntiAlias(true); 
        _animateScoreTextPaint.setColor(Constants.WHITE_TEXT_PAINT_COLOR);
        _animateScoreTextPaint.setTextSize(DeviceConfig.get().getTextSize());
        _animateScoreTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        _gameOverPaint = new Paint(); 
        _gameOverPaint.setAntiAlias(true); 
        _gameOverPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        _gameOverPaint.setColor(Color.YELLOW);
        _gameOverPaint.setTextSize(BUBBLE_SIZE);
        _gameOverPaint.setTypeface(Typeface.MONOSPACE);
    }


    /**
     * Decodes five drawable resources into a new array; the argument order defines which bitmap
     * each color index draws with.
     */
    private void selectBmBubbleConfig(int bub1, int bub2, int bub3, int bub4, int bub5) {
        _drawingBmBubbles = new Bitmap[5];
        _drawingBmBubbles[0] = BitmapFactory.decodeResource(getResources(), bub1); 
        _drawingBmBubbles[1] = BitmapFactory.decodeResource(getResources(), bub2); 
        _drawingBmBubbles[2] = BitmapFactory.decodeResource(getResources(), bub3); 
        _drawingBmBubbles[3] = BitmapFactory.decodeResource(getResources(), bub4); 
        _drawingBmBubbles[4] = BitmapFactory.decodeResource(getResources(), bub5); 
    }

    /**
     * Called from drawBubble for every bubble, so it only decodes when the active player's UI
     * preference id has changed. An id outside 1..10 keeps whatever set is already loaded, and the
     * default set is used only if no set has been loaded yet.
     */
    private void initBitmaps() {
        int uiPrefId = AppSettings.get().getActivePlayerInfo().getUiPrefId();
        if (_uiPrefId != uiPrefId) {
            _uiPrefId = uiPrefId;
            switch (_uiPrefId) {
            case 1: 
                selectBmBubbleConfig(R.drawable.r128, R.drawable.g128, R.drawable.b128, R.drawable.w3128, R.drawable.o128);
                 break;
            case 2:
                selectBmBubbleConfig(R.drawable.r128, R.drawable.g128, R.drawable.b128, R.drawable.y1282,R.drawable.o128);
                 break;
            case 3:
                selectBmBubbleConfig(R.drawable.rg128, R.drawable.bg128, R.drawable.og128, R.drawable.yg128,R.drawable.gg128);
                break;
            case 4:
                selectBmBubbleConfig(R.drawable.rg128, R.drawable.gg128, R.drawable.bg128, R.drawable.o1g128,R.drawable.wg128);
                break;
            case 5:
                selectBmBubbleConfig(R.drawable.f3_128, R.drawable.f4_128, R.drawable.f4d_128, R.drawable.f5_128,R.drawable.fcir_128);
                break;
            case 6:
                selectBmBubbleConfig(R.drawable.r2128, R.drawable.g3128, R.drawable.b3128, R.drawable.w3128,R.drawable.o4128);
                break;
            case 7:
                selectBmBubbleConfig(R.drawable.rg128, R.drawable.bg128, R.drawable.og128, R.drawable.wg128,R.drawable.gg128);
                break;
            case 8:
                selectBmBubbleConfig(R.drawable.r2g128, R.drawable.b2g128, R.drawable.o2g128, R.drawable.y2g128,R.drawable.g2g128);
                break;
            case 9:
                selectBmBubbleConfig(R.drawable.r4g128, R.drawable.b4g128, R.drawable.p4g128, R.drawable.y4g128,R.drawable.g4g128);
                break;
            case 10:
                selectBmBubbleConfig(R.drawable.r2128, R.drawable.g3128, R.drawable.b3128, R.drawable.w3128,R.drawable.o3128);
                break;
            }
        
        }       
        if (_drawingBmBubbles == null) {
            selectBmBubbleConfig(R.drawable.r128, R.drawable.g128, R.drawable.b128, R.drawable.y128,R.drawable.o128);
        }
    }
    /**
     * Cleared by onTouchEvent whenever the user drags the board.
     */
    public void setNewlyCentered(boolean newlyCentered) {
        this._newlyCentered = newlyCentered;                
    }
    
    public boolean isNewlyCentered() {
        return _newlyCentered;                
    }
    
    /**
     * Stores the highlighted group in shared state. A later tap breaks only if it lands in this
     * group; null means there is nothing to confirm.
     */
    private void setPreviousConnectedBubbles(ArrayList<LocInfo> connectedBubbles) {
        _state._prevConnectedBubbles = connectedBubbles; 
        
    }
    /**
     * Counts below 1 play nothing. Larger counts are clamped to Constants.MANY_BUBBLES and the
     * sound at index count-1 is played, so a 3-bubble break plays index 2 and every count at or
     * above the cap shares the last sound.
     */
    public void playCollapseBubbles(int bubbles) {
        if (bubbles < 1)
            return;
        if (bubbles >= Constants.MANY_BUBBLES) 
            bubbles = Constants.MANY_BUBBLES;
        CyvaTroMediaPlayer.playSoundInAudioList(bubbles-1,getContext());
    }

    /**
     * Layout values depend on the current device text size and board size, so they are recomputed
     * here before onDrawHelper reads GAME_INFO_Y and RANKING_INFO_Y.
     */
    @Override
    protected synchronized void onDraw(Canvas canvas) {    
        _margin = _letterWidth / 2;
        _halfScreenBoardWidthDiff = (DeviceConfig.get().getWidth()-BOARD_WIDTH)/2;   
        _textPaint.getTextBounds("w", 0, 1, _clipBounds1);
        _textPaint.getTextBounds("www", 0, 3, _clipBounds3);
        _textPaint.getTextBounds("wwww", 0, 4, _clipBounds4);
        // Example: board height 638, "w" height 12 and bubble size 50 give 638 + 12 + 20 = 670.
        GAME_INFO_Y = BOARD_HEIGHT+_clipBounds1.height()+BUBBLE_SIZE*2/5;
        RANKING_INFO_Y = GAME_INFO_Y + (int)(1.3*_rowApart);

        onDrawHelper(canvas);        
        return;
    }
 
    /**
     * One frame runs in this order: theme colors, a possible break, the board, the group
     * highlight, the cursor box, the score line, then the rankings. Each later step paints over
     * the earlier ones, and _checkCollaps is cleared at the end so a tap's break request applies
     * to one frame only.
     */
    private synchronized void onDrawHelper(Canvas canvas) {
        
        // Corner radius of the yesterday review boxes, one third of a letter width.
        _roundCornerVal = _letterWidth/3.0f;
        // The theme is read every frame, so a preference change takes effect on the next redraw
        // without recreating paints.
        if (AppSettings.get().getActivePlayerInfo().isDarkTheme()) {
            canvas.drawColor(Color.BLACK);

            _textPaint.setColor(Color.WHITE);
            _textPaintSmall.setColor(Color.WHITE);
            _selectPaint.setColor(Color.WHITE);
            _trackBallPaint.setColor(Color.WHITE);
            _gameOverPaint.setColor(Color.WHITE);
            _boldTextPaint.setColor(Color.WHITE);
            _titlePaint.setColor(Color.WHITE);
            _animateScoreTextPaint.setColor(Color.YELLOW);
        } else {
            canvas.drawColor(Color.parseColor("#bfbfbf"));

            _textPaint.setColor(Color.BLACK);
            _textPaintSmall.setColor(Color.BLACK);
            _selectPaint.setColor(Color.BLACK);
            _trackBallPaint.setColor(Color.BLACK);            
            _gameOverPaint.setColor(Color.BLACK);
            _boldTextPaint.setColor(Color.BLACK);
            _titlePaint.setColor(Color.BLACK);
            _animateScoreTextPaint.setColor(Color.YELLOW);
        }

        boolean collapseBubbles = false;
        int breakingScore = 0;
        // A negative row or column means nothing is selected; the same bounds check guards both
        // the break and the highlight.
        if (_state._selectRow < _rows && _state._selectCol < _cols && _state._selectRow >= 0 && _state._selectCol >= 0) {
            // A break needs all of these: a tap or click asked for it, this is not a refresh-only
            // redraw, the tapped cell belongs to the group highlighted earlier and still has its
            // color, and BREAK_TIME_MS has passed since the previous break. The first tap on a
            // group only highlights it; a second tap on it breaks it.
            if (!_state._refreshOnly  && _state._checkCollaps && newSelectionIsSameAsPreviousSelection()
                    && (new Date().getTime() - lastBreak.getTime()) > Constants.BREAK_TIME_MS) {
                // The snapshot must be taken before the model destroys the group, so that undo can
                // bring the group back.
                backup();
                // The stored group is the one about to be destroyed, so its size chooses the
                // sound.
                playCollapseBubbles(_state._prevConnectedBubbles.size());
                // Returns the points earned; they go to displayGameInfo, which starts the score
                // animation.
                breakingScore = _bubbleModel.desctroyTheConnectedBubbles();
                setPreviousConnectedBubbles(null);
                // Clearing the row skips the highlight step below. restore() treats -1 as the sign
                // that it should put back the saved selection.
                _state._selectRow = -1;
                _state._justUndo = false;
                collapseBubbles = true;                

                if (_bubbleModel.isGameOver()) {
                    _context.justifyUndoImage();
                }
                lastBreak = new Date();
            }
        }
        
        drawCurrentBubbleBoard(canvas);
        
        try {
            _selectionPoints = 0;
            // A frame that has just broken bubbles shows no new highlight.
            if (!collapseBubbles && _state._selectRow < _rows && _state._selectCol < _cols && _state._selectRow >= 0 && _state._selectCol >= 0) {
                ArrayList<LocInfo> connectedBubbles = _bubbleModel.getConnectedBubble(_state._selectRow, _state._selectCol);
                _selectionPoints = _bubbleModel.calPoints(connectedBubbles.size());
                // Plain redraws (no tap check and not refresh-only) and single-bubble groups keep
                // drawing the previously stored group, if any, instead of adopting the new one. A
                // lone bubble is therefore never stored and can never be confirmed for breaking.
                if ((!_state._refreshOnly && !_state._checkCollaps) || connectedBubbles.size() <= 1) {
                    if (_state._prevConnectedBubbles != null) {
                        drawBubblesInCollection(canvas, _state._prevConnectedBubbles);
                    }
                    
                } else {
                    // Storing the group here is what lets the next tap inside it pass
                    // newSelectionIsSameAsPreviousSelection.
                    setPreviousConnectedBubbles(connectedBubbles);
                    drawBubblesInCollection(canvas, connectedBubbles);

                    // With one-tap breaking, a tap posts a break message 300 ms later. A refresh-only
                    // redraw, such as a trackball move, posts none, and neither does a draw straight
                    // after an undo, so that the restored selection does not break again at once.
                    if (!_state._refreshOnly && !_state._justUndo && AppSettings.get().getActivePlayerInfo().isOneTapBreakBubbles()) {
                        CountDownTimer countDownTimer = new CountDownTimer(300,300) {
                            @Override
                            public void onFinish() {
                                _context.getHandler().sendMessage(MessageUtil.createBreakBubbleMessage());
                            }
                            @Override
                            public void onTick(long millisUntilFinished) {
                            }
                        };
                        countDownTimer.start();
                    }
                }
            }
            
            // Drawn after the highlight so the cursor outline stays visible on top of it.
            drawTrackBallPos(canvas);  
            displayGameInfo(canvas, breakingScore);
            // Each table returns its bottom y, and the next table starts below it: daily, then
            // yesterday, then all-time.
            int bottom_y = displayRanking(canvas);
            
            if (!_state._localGame) {
                bottom_y = displayYesterdayRanking(canvas, bottom_y);
                displayAbsRanking(canvas, bottom_y);
                
                // Online players are stacked upward from the top of the first non-empty row.
                // Example: 3 empty rows at size 50 start at 3*49 = 147.
                _startOnlinePlayerY = GameApplication.getBubbleModel().countTopEmptyRows()*(BUBBLE_SIZE-1);
                int y = displayOnlinePlayers(canvas, _startOnlinePlayerY);
                // The title sits half a row above the top of the online-player frame. Its gradient
                // runs over 0.7 of a bubble height and mirrors beyond that.
                y -= _rowApart/2;
                LinearGradient linearGradient = new LinearGradient(0, y, 0, (int)(0.7*BUBBLE_SIZE)+y, AppSettings.get().getActivePlayerInfo().isDarkTheme()?Color.WHITE : Color.BLACK, Color.parseColor("#cca300"), Shader.TileMode.MIRROR);
                _titlePaint.setShader(linearGradient);
                drawCenter(canvas, _titlePaint, _context.getResources().getString(R.string.unique_name),y);
            } else {
                // In a local game the title and mode label are drawn at negative y, above the
                // board's top edge.
                float y = -1.5f*_rowApart;
                LinearGradient linearGradient = new LinearGradient(0, y, 0, (int)(0.7*BUBBLE_SIZE)+y, AppSettings.get().getActivePlayerInfo().isDarkTheme()?Color.WHITE : Color.BLACK, Color.parseColor("#cca300"), Shader.TileMode.MIRROR);
                _titlePaint.setShader(linearGradient);
                drawCenter(canvas, _titlePaint, _context.getResources().getString(R.string.unique_name),y);
                drawCenter(canvas, _boldTextPaint, _context.getResources().getString(R.string.MENU_LOCAL_GAME).toUpperCase(),_rowApart+y);
            }
        } catch (Exception ex) {
            _context.getHandler().sendMessage(MessageUtil.createExceptionMessage(ex.getMessage()));
        }
        // Reset every frame, so a redraw without a new tap or click never breaks bubbles.
        _state._checkCollaps = false;           
    }  
    
    /**
     * Turns the cursor cell into the selection and requests a collapse check, so the next draw
     * breaks it if it lies in the stored group.
     */
    public void breakBubble() {
        _state._selectCol = _state._trackBallX;
        _state._selectRow = _state._trackBallY;
        _state._checkCollaps = true;
        _state._refreshOnly = false;
        invalidate();    
    }
    
    /**
     * Moves only the cursor. _selectRow and _selectCol keep their values, so the collapse check in
     * the next draw tests the existing selection.
     */
    public void selectBubbles(byte r, byte c) {
        _state._trackBallX = (c);
        _state._trackBallY = (r);
        _state._checkCollaps = true;
        _state._refreshOnly = false;
        invalidate();    
    }

    /**
     * Clears the model's newly-initialized flag so displayGameInfo stops showing the ready or
     * review banner.
     */
    public void newlyInitializedBubbles() {
        _bubbleModel.setNewlyInitialized(false);
        invalidate();    
    }

    /**
     * Draws one frame of the "+points" text moving from the backed-up selection cell toward the
     * score column while shrinking from twice to normal size. The fields are reset afterwards, so
     * each animateAddingScore call produces at most one drawn frame.
     */
    private void drawAddingScoreAnimation(Canvas canvas) {
        int bubbleBlockX = _bubbleModel.getSelectColBk()*BUBBLE_SIZE;
        int bubbleBlockY = _bubbleModel.getSelectRowBk()*BUBBLE_SIZE;

        int letterWidth = _letterWidth;

        // Example: 250 ms left gives ratio 0.75, so the text has covered 75% of the way and is
        // 1.25 times the normal size.
        float travelRatio = (float)((1000-_addPointsAnimationTimeLeft)/1000.0);
        int scoreX = BOARD_WIDTH-(letterWidth*3);
        int xDistance = scoreX - bubbleBlockX;
        int yDistance = GAME_INFO_Y - bubbleBlockY;
        float x = bubbleBlockX + xDistance*travelRatio;
        float y = bubbleBlockY + yDistance*travelRatio;

        float origTextSize = DeviceConfig.get().getTextSize();
        float textSize = origTextSize*(2-travelRatio);
        // Within the last tenth of the path the text is shifted left: one letter for two-digit
        // points and three letters in total for three or more digits, so it lands over the score.
        if (x > 0.9*scoreX) {
            if (_addPoints > 9) {
                x -= letterWidth;
            }
            if (_addPoints > 99) {
                x -= letterWidth*2;
            }
        }
        _animateScoreTextPaint.setTextSize(textSize);
        canvas.drawText("+"+_addPoints, x, y, _animateScoreTextPaint);
        
        _addPoints = 0;
        _addPointsAnimationTimeLeft = 0;
    }

    /**
     * Positive points arm the next frame's animation at the given time left. Zero or negative
     * values set -1, which fails the > 0 test, so nothing is drawn.
     */
    public void animateAddingScore(int addPoints, long countNum) {
        if (addPoints > 0) {
            _addPoints = addPoints;
            _addPointsAnimationTimeLeft = countNum;
        } else {
            _addPoints = -1;
        }
        invalidate();
    }

    /**
     * Handles the game-over banner and local best-score saving, the ready banner and its timer,
     * the player line, the break-score timer, the score animation, and the running score, in that
     * order.
     */
    private synchronized void displayGameInfo(Canvas canvas, int breakingScore) {    
        if (_bubbleModel.isGameOver()) {
            if (_state._localGame) {
                int targetScore = AppSettings.get().getActivePlayerInfo().getScore();
                // Only a strictly higher score replaces the stored best. The record list is
                // re-sorted and both files are written, and the test fails on later game-over
                // frames once the best has been updated.
                if (targetScore < _bubbleModel.getGameScore()) {
                    AppSettings.get().getActivePlayerInfo().setScore(_bubbleModel.getGameScore());
                    AppSettings.get().getActivePlayerInfo().setPlayDate(Formatter.formatLocalDate(new Date()));
                    PersistData.get().addUpdateGameRecord(AppSettings.get().getActivePlayerInfo());
                    Collections.sort(PersistData.get().retrieveGameRecords(), PlayerInfoComparator.get());
                    PersistManager.get().save(Constants.SETTINGS_FILE, AppSettings.get().getActivePlayerInfo());
                    PersistManager.get().save(Constants.RANKING_FILE, PersistData.get().retrieveGameRecords());
                }
            }
            // Example: 2 empty top rows at size 50 put the banner baseline at 3*49 = 147, just
            // inside the first filled row.
            byte topEmptyRows = GameApplication.getBubbleModel().countTopEmptyRows();  
            
            drawCenter(canvas, _gameOverPaint, _context.getResources().getString(R.string.GAME_OVER),(topEmptyRows+1)*(BUBBLE_SIZE-1));
        } else {
            // The banner is drawn for this frame and the flag is cleared at once. The two-second
            // timer then posts a message to the activity's handler.
            if (_bubbleModel.isNewlyInitialized()) {
                if (GameApplication.getGameState()._review) {
                    drawCenter(canvas, _gameOverPaint, getResources().getString(R.string.PLAYED_YESTERDAY),(BUBBLE_SIZE-1)*5);        
                    drawCenter(canvas, _gameOverPaint, getResources().getString(R.string.BY)+" "+GameApplication.getGameState()._datedGameInfo.yesterdayGamePlayer,(BUBBLE_SIZE-1)*7);        
                } else {
                    drawCenter(canvas, _gameOverPaint, _context.getResources().getString(R.string.GAME_READY),(BUBBLE_SIZE-1)*6);
                }
                _bubbleModel.setNewlyInitialized(false);

                CountDownTimer countDownTimer = new CountDownTimer(2000,2000) {

                    @Override
                    public void onFinish() {
                        _context.getHandler().sendMessage(MessageUtil.createNewlyInitializedBubblesMessage());
                    }

                    @Override
                    public void onTick(long millisUntilFinished) {
                    }
                };
                countDownTimer.start();
            }
            
        }
        
        
        
        // Local games show the player's best score. Online games show the daily score and its GMT
        // date, or who played yesterday's game in review mode.
        if (_state._localGame) {
            canvas.drawText(
                    AppSettings.get().getActivePlayerInfo().getPlayerName()+"("+AppSettings.get().getActivePlayerInfo().getScore()+")", 1, GAME_INFO_Y, _boldTextPaint);
        } else {
            if (GameApplication.getGameState()._review) {
                canvas.drawText(getResources().getString(R.string.PLAYED_YESTERDAY)+" "+getResources().getString(R.string.BY)+" "+GameApplication.getGameState()._datedGameInfo.yesterdayGamePlayer, 1, GAME_INFO_Y, _boldTextPaint);            
            } else {
                canvas.drawText(
                        AppSettings.get().getActivePlayerInfo().getPlayerName()+"("+
                                AppSettings.get().getActivePlayerInfo().getDailyGameScore()+" - "+AppSettings.get().getActivePlayerInfo().getDailyGameDate()+" GMT)", 1, GAME_INFO_Y, _boldTextPaint);
            }
        }

        // Over one second, a tick about every 150 ms posts the remaining milliseconds, which
        // become animation frames. When the timer finishes it zeroes the model's breaking score
        // and posts a final message with the total.
        if (breakingScore > 0) {
            final int breakScore = breakingScore;
            CountDownTimer countDownTimer = new CountDownTimer(1000,150) {
                @Override
                public void onFinish() {
                    _bubbleModel.setBreakingScore(0);
                    _context.getHandler().sendMessage(MessageUtil.createEndPointMessage(breakScore));
                }                

                @Override
                public void onTick(long millisUntilFinished) {
                    _context.getHandler().sendMessage(MessageUtil.createAddPointMessage(breakScore, millisUntilFinished));
                    Log.d("CyvaTro", "l = "+millisUntilFinished);
                }
            };
            countDownTimer.start();
        }
        if (_addPoints  > 0) {
            drawAddingScoreAnimation(canvas);
        }
        // The breaking score is subtracted while the animation runs, so the shown total rises only
        // when the timer zeroes it. Example: game score 120 and breaking score 20 shows 100.
        canvas.drawText(""+(_bubbleModel.getGameScore()-_bubbleModel.getBreakingScore()), calGameScorePosX(), GAME_INFO_Y, _boldTextPaint);
    }

    /**
     * Centers the text in the canvas clip width, then shifts it left by half the gap between the
     * clip width and the board width. Example: clip 600, board 540 and text width 100 give 250 -
     * 30 = 220, which is centered over the board. clipBounds is reused to hold the text bounds.
     */
    private void drawCenter(Canvas canvas, Paint paint, String text, float y) {
        Rect clipBounds = new Rect();
        canvas.getClipBounds(clipBounds);
        int  cWidth = clipBounds.width();
        paint.setTextAlign(Paint.Align.LEFT);
        paint.getTextBounds(text, 0, text.length(), clipBounds);
        float x = cWidth / 2f - clipBounds.width() / 2f - clipBounds.left;
        x -= (cWidth-BOARD_WIDTH)/2;
        canvas.drawText(text, x, y, paint);                    
    }

    /**
     * Right-aligns the score by moving one letter left per extra digit, up to four digits.
     * Example: score 345, letter 10 and board 540 give 540 - 10 - 20 = 510.
     */
    private int calGameScorePosX() {
        int scoreX = BOARD_WIDTH-_letterWidth;
        if (_bubbleModel.getGameScore() >= 10) {
            if (_bubbleModel.getGameScore() < 100) {
                scoreX -= _letterWidth;
            } else if (_bubbleModel.getGameScore() < 1000) {
                scoreX -= 2*_letterWidth;
            } else {
                scoreX -= 3*_letterWidth;
            }
        }
        return scoreX;
    }

    /**
     * The header is drawn 2/5 of a bubble above startY, and the player rows are stacked upward
     * from there. The frame lines are drawn after the rows so they can use the topmost row's y.
     * Returns that top edge, where the title is placed.
     */
    public int displayOnlinePlayers(Canvas canvas, int startY) {
        int i = startY-BUBBLE_SIZE*2/5;
        int name_x = DeviceConfig.get().getContentInitXOffset()+1;

        // The first player row is one row above the header; drawOnlinePlayer then subtracts a row
        // per pair.
        int content_init_y = i-_rowApart;
        canvas.drawText(getResources().getString(R.string.ONLINE_PLAYERS_HEADING)+"("+GameApplication.getGameState()._datedGameInfo.totalOnlinePlayers+")", 1, i, _boldTextPaint);
        int date_x = BOARD_WIDTH-_letterWidth*4-DeviceConfig.get().getContentInitXOffset();

        int y = drawOnlinePlayer(canvas, name_x,date_x, content_init_y, _rowApart);
        y -= _rowApart;
        canvas.drawLine(1, i-_letterWidth, 1, y, _textPaint);
        canvas.drawLine(BOARD_WIDTH/2, i-_rowApart, BOARD_WIDTH/2, (int)(0.75*_rowApart)+y, _textPaint);

        canvas.drawLine(BOARD_WIDTH-1, i-_letterWidth, BOARD_WIDTH-1, y, _textPaint);
        canvas.drawLine(1, y, (BOARD_WIDTH-1), y, _textPaint);
        return y;
    }

    /**
     * Draws two players per row, the even index in the left half and the odd index in the right
     * half, moving up one row per pair. The hit-test map is rebuilt here. Returns the last row's
     * y, or content_init_y when the list is empty.
     */
    private int drawOnlinePlayer(Canvas canvas, int name_x, int date_x, int content_init_y, int content_row_apart_y) {
        playerCoordinateMap.clear();

        int middle_x = BOARD_WIDTH/2;
        List<PlayerScore> onlinePlayerList = GameApplication.getGameState()._datedGameInfo.onlinePlayers;
        int y = 0;
        if (onlinePlayerList.size() > 0) {
            int starSize = (int)(1.3*_letterWidth);
            for (int i=0; i < onlinePlayerList.size(); i+=2) {
                PlayerScore ps = onlinePlayerList.get(i);
                // Example: i = 4 is the third row, at content_init_y - 2*rowApart.
                y = content_init_y-(i/2)*content_row_apart_y;
                canvas.drawText(ps.name, name_x, y, _textPaint);
                int namePixelWidth = (int) _textPaint.measureText(ps.name);
                // Stars start right after the measured name width, with their top one star height
                // above the baseline.
                drawStar(canvas, name_x+namePixelWidth, y-starSize,starSize, ps);
                playerCoordinateMap.put(ps.name, new Point(name_x, y));

                // The score is placed a number of letters left of the board middle that grows with
                // its digit count (see getLeftScoreOffset).
                canvas.drawText(convertScore(ps.score) , middle_x-getLeftScoreOffset(ps.score)*_letterWidth, y, _textPaint);
                if ((i+1) < onlinePlayerList.size()) {
                    PlayerScore ps1 = onlinePlayerList.get(i+1);
                    int name2_x = middle_x+_letterWidth*1;
                    canvas.drawText(ps1.name, name2_x, y, _textPaint);
                    namePixelWidth = (int) _textPaint.measureText(ps1.name);
                    drawStar(canvas, name2_x+namePixelWidth, y-starSize,starSize, ps1);
                    playerCoordinateMap.put(ps1.name, new Point(name2_x, y));

                    canvas.drawText(convertScore(ps1.score), getRightScoreOffset(ps1.score)*_letterWidth+date_x, y, _textPaint);
                }
            }
        } else {
            y = content_init_y;
        }
        return y;
    }

    /**
     * Collects up to three star and count pairs in a fixed order, skipping zero counts, so the
     * stars that are drawn pack leftward without gaps.
     */
    private void drawStar(Canvas canvas, int topLeftx, int topLefty, int starSize, PlayerScore ps) {
        StarAndCount[] starAndCounts = new StarAndCount[3];
        int nextIndex = 0;
        if (ps.topCount > 0) {
            starAndCounts[nextIndex] = new StarAndCount(_orangeStar , ps.topCount);
            nextIndex++;
        }
        if (ps.top2Count > 0) {
            starAndCounts[nextIndex] = new StarAndCount(_purpleStar, ps.top2Count);
            nextIndex++;
        } 
        if (ps.top3Count > 0) {
            starAndCounts[nextIndex] = new StarAndCount(_greenStar, ps.top3Count);
        } 
        drawStarHelper(canvas, topLeftx, topLefty, starSize, starAndCounts);
    }

    /**
     * Draws consecutive stars one starSize apart and stops at the first null entry. Each count is
     * printed at the star's top edge, about half a star in, and moved left for two-digit counts on
     * the first two stars.
     */
    private void drawStarHelper(Canvas canvas, int topLeftx, int topLefty, int starSize,  StarAndCount... starAndCounts) {
        if (starAndCounts[0] != null) {
            Rect dst = new Rect(topLeftx, topLefty, topLeftx+starSize,topLefty+starSize);
            canvas.drawBitmap(starAndCounts[0].star, null, dst, null);

            int scoreOffset = 0;
            if (starAndCounts[0].count > 9) {
                scoreOffset = -_letterWidth / 2;
            }

            canvas.drawText(""+starAndCounts[0].count,topLeftx+0.5f*starSize+scoreOffset, topLefty,_textPaintSmall);

            if (starAndCounts[1] != null) {
                Rect dst2 = new Rect(topLeftx+starSize, topLefty, topLeftx+starSize+starSize,topLefty+starSize);
                canvas.drawBitmap(starAndCounts[1].star, null, dst2, null);

                if (starAndCounts[1].count > 9) {
                    scoreOffset = -_letterWidth / 3;
                } else {
                    scoreOffset = 0;
                }

                canvas.drawText(""+starAndCounts[1].count,topLeftx+1.5f*starSize+scoreOffset, topLefty,_textPaintSmall);
                if (starAndCounts[2] != null) {
                    Rect dst3 = new Rect(topLeftx+starSize*2, topLefty, topLeftx+starSize*2+starSize,topLefty+starSize);
                    canvas.drawBitmap(starAndCounts[2].star, null, dst3, null);
                    canvas.drawText(""+starAndCounts[2].count,topLeftx+2.5f*starSize, topLefty,_textPaintSmall);
                }
            }
        }
    }


    /**
     * Fills the rectangle with a vertical white-to-blue gradient spanning its own height.
     */
    private void drawGradientRect(Canvas canvas, Rect rect) {
        LinearGradient linearGradient = new LinearGradient(0, rect.top, 0, rect.bottom, Color.WHITE, Color.BLUE, Shader.TileMode.MIRROR);
        _rowBackgroundPaint.setShader(linearGradient);
        canvas.drawRect(rect, _rowBackgroundPaint);
    }

    /**
     * Negative scores print as an empty string, so such entries show a name with no score.
     */
    private String convertScore(int score) {
        return score < 0 ? "" : String.valueOf(score);
    }
    /**
     * The header sits 1.5 rows below the previous table's bottom, and rows run downward from one
     * row below it.
     */
    public void displayAbsRanking(Canvas canvas, int startY) {
        int i = startY+(int)(1.5*_rowApart);
        int name_x = DeviceConfig.get().getContentInitXOffset()+1;

        int content_init_y = i+_rowApart;

        int content_row_apart_y = _rowApart;
        canvas.drawText(getResources().getString(R.string.ABS_SCORE_HEADING), 1, i, _boldTextPaint);
        int date_x = BOARD_WIDTH-_letterWidth*4-DeviceConfig.get().getContentInitXOffset();
        drawAbsScores(canvas, name_x, date_x, content_init_y, content_row_apart_y, i);                
    }
    /**
     * Two entries per row, ranked from 1. A space pads single-digit ranks so they line up with
     * two-digit ones: at i = 8 the left rank 9 is padded and the right rank 10 is not.
     */
    private void drawAbsScores(Canvas canvas, int name_x, int date_x, int content_init_y, int content_row_apart_y, int startY) {
        int middle_x = BOARD_WIDTH/2;
        List<PlayerScore> bestPlayerInfoList = GameApplication.getGameState()._datedGameInfo.todayAbs;
        int y = 0;
        if (bestPlayerInfoList.size() <= 0) {
            y = content_init_y;
        }

        for (int i=0; i < bestPlayerInfoList.size(); i+=2) {
            PlayerScore ps = bestPlayerInfoList.get(i);
            y = content_init_y+(i/2)*content_row_apart_y;
            canvas.drawText((i < 9? " ":"")+(i+1)+" " + ps.name, name_x, y, _textPaint);
            canvas.drawText(String.valueOf(ps.score) , middle_x-getLeftScoreOffset(ps.score)*_letterWidth, y, _textPaint);
            if ((i+1) < bestPlayerInfoList.size()) {
                PlayerScore ps1 = bestPlayerInfoList.get(i+1);
                canvas.drawText((i < 8? " ":"")+(i+2)+" "+ps1.name, _letterWidth*1+middle_x, y, _textPaint);
                canvas.drawText(String.valueOf(ps1.score), getRightScoreOffset(ps1.score)*_letterWidth+date_x, y, _textPaint);
            }
        }
        // The frame closes half a row below the last baseline. With an odd count the right column
        // is one row shorter, so its bottom edge is drawn a row higher, giving a stepped outline.
        y += content_row_apart_y/2;
        canvas.drawLine(1, startY, 1, y, _textPaint);
        canvas.drawLine(BOARD_WIDTH/2, _rowApart+startY,BOARD_WIDTH/2, y, _textPaint);
        
        if (bestPlayerInfoList.size()%2 == 0) {
            canvas.drawLine(1, y, (BOARD_WIDTH-1), y, _textPaint);
            canvas.drawLine(BOARD_WIDTH-1, startY,BOARD_WIDTH-1, y, _textPaint);
        } else {
            canvas.drawLine(1, y, BOARD_WIDTH/2, y, _textPaint);
            canvas.drawLine(BOARD_WIDTH/2, y-_rowApart, BOARD_WIDTH-1, y-_rowApart, _textPaint);
            canvas.drawLine(BOARD_WIDTH-1, startY,BOARD_WIDTH-1, y-_rowApart, _textPaint);
        }
    }

    /**
     * Local games list one record per row, with the date column eight letters from the right edge
     * for the longer date text. Online games use the two-column daily layout. Returns the table's
     * bottom y for chaining.
     */
    public int displayRanking(Canvas canvas) {
        int y = 0;
        int name_x = DeviceConfig.get().getContentInitXOffset()+1;
        int content_init_y = RANKING_INFO_Y+_rowApart;
        int content_row_apart_y = _rowApart;         
        
        if (_state._localGame) {
            int date_x = BOARD_WIDTH-_letterWidth*8-DeviceConfig.get().getContentInitXOffset();
            y = drawLocalScores(canvas, name_x, date_x, content_init_y, content_row_apart_y);                
            y += content_row_apart_y/2;
            canvas.drawLine(1, RANKING_INFO_Y, 1, y, _textPaint);
            canvas.drawLine(BOARD_WIDTH-1, RANKING_INFO_Y,BOARD_WIDTH-1, y, _textPaint);
            canvas.drawLine(1, y, (BOARD_WIDTH-1), y, _textPaint);
            
        } else {
            int date_x = BOARD_WIDTH-_letterWidth*4-DeviceConfig.get().getContentInitXOffset();
            y = drawDailyScores(canvas, name_x, date_x, content_init_y, content_row_apart_y);            
        }
        return y;
    }

    /**
     * One record per row with rank, name, score and play date; the rank is not padded. Returns the
     * last baseline, or content_init_y when there are no records.
     */
    private int drawLocalScores(Canvas canvas, int name_x, int date_x, int content_init_y, int content_row_apart_y) {
        int middle_x = BOARD_WIDTH/2;
        canvas.drawText(getResources().getString(R.string.LOCAL_SCORE_HEADING), 1, RANKING_INFO_Y, _boldTextPaint);
        ArrayList<PlayerInfo> gameRecords = PersistData.get().retrieveGameRecords();

        int y = 0;
        if (gameRecords.size() > 0) {
            int i = 0;

            for (PlayerInfo gr : gameRecords) {
                 y = content_init_y+i*content_row_apart_y;
                 canvas.drawText((i+1)+" "+gr.getPlayerName(), name_x, y, _textPaint);
                 canvas.drawText(String.valueOf(gr.getScore()), middle_x-(int)(1.5*_letterWidth), y, _textPaint);
                 canvas.drawText(gr.getPlayDate(), date_x, y, _textPaint);
                 i++;
            }                
        } else {
            y = content_init_y;
        }
        return y;
    }

    /**
     * Same two-column layout as the all-time table, plus stars placed three letters after each
     * name. The middle divider is drawn only when there are at least two records.
     */
    private int drawDailyScores(Canvas canvas, int name_x, int date_x, int content_init_y, int content_row_apart_y) {

        int middle_x = BOARD_WIDTH/2;
        canvas.drawText(getResources().getString(R.string.DAILY_SCORE_HEADING), 1, RANKING_INFO_Y, _boldTextPaint);

        ArrayList<DailyGameRecord> gameRecords = PersistData.get().getDailyGameRecords();
        int y = 0;
        if (gameRecords.size() <= 0) {
            y = content_init_y;
        } 

        int starSize = (int)(1.3*_letterWidth);
        int letter3Width = _letterWidth*3;
        for (int i=0; i < gameRecords.size(); i+=2) {

            DailyGameRecord gr = gameRecords.get(i);

            y = content_init_y+(i/2)*content_row_apart_y;
            canvas.drawText((i<9?" ":"")+(i+1)+" " + gr.name, name_x, y, _textPaint);

            int namePixelWidth = (int) _textPaint.measureText(gr.name);
            drawStar(canvas, name_x+namePixelWidth+letter3Width, y-starSize,starSize, gr);
            canvas.drawText(String.valueOf(gr.score) , middle_x-getLeftScoreOffset(gr.score)*_letterWidth, y, _textPaint);

            if ((i+1) < gameRecords.size()) {
                DailyGameRecord gr1 = gameRecords.get(i+1);

                int name2_x = middle_x+_letterWidth*1;
                
                canvas.drawText((i<8?" ":"")+(i+2)+" "+gr1.name, name2_x, y, _textPaint);
                namePixelWidth = (int) _textPaint.measureText(gr1.name);
                drawStar(canvas, name2_x+namePixelWidth+letter3Width, y-starSize,starSize, gr1);
                canvas.drawText(String.valueOf(gr1.score), getRightScoreOffset(gr1.score)*_letterWidth+date_x, y, _textPaint);
            }
        }
        y += content_row_apart_y/2;
        canvas.drawLine(1, RANKING_INFO_Y, 1, y, _textPaint);
        if (gameRecords.size() > 1) {
           canvas.drawLine(BOARD_WIDTH/2, RANKING_INFO_Y+_rowApart,BOARD_WIDTH/2, y, _textPaint);
        }
        if (gameRecords.size()%2 == 0) {
            canvas.drawLine(1, y, (BOARD_WIDTH-1), y, _textPaint);
            canvas.drawLine(BOARD_WIDTH-1, RANKING_INFO_Y,BOARD_WIDTH-1, y, _textPaint);
            
        } else {
            canvas.drawLine(1, y, BOARD_WIDTH/2, y, _textPaint);
            canvas.drawLine(BOARD_WIDTH/2, y-_rowApart, BOARD_WIDTH-1, y-_rowApart, _textPaint);
            canvas.drawLine(BOARD_WIDTH-1, RANKING_INFO_Y,BOARD_WIDTH-1, y-_rowApart, _textPaint);
            PlayerInfo player = AppSettings.get().getActivePlayerInfo();
            // When the count is odd, the empty right slot shows the active player's own daily
            // score if it is positive and below the last listed score, under the fixed rank label
            // in the text.
            if (player.getDailyGameScore() < gameRecords.get(gameRecords.size()-1).score && player.getDailyGameScore() > 0) {
                canvas.drawText("50 "+player.getPlayerName(), _letterWidth+middle_x, y, _textPaint);
                canvas.drawText(String.valueOf(player.getDailyGameScore()), getRightScoreOffset(player.getDailyGameScore())*_letterWidth+date_x, y, _textPaint);
            }
        }   
        return y;
    }

    /**
     * Records the table's vertical span so onTouchEvent can limit box hit tests to taps inside it.
     */
    public int displayYesterdayRanking(Canvas canvas,int startY) {
        int i = startY+(int)(1.5*_rowApart);
        int name_x = DeviceConfig.get().getContentInitXOffset() +1;
        int content_init_y = i+_rowApart;
        int content_row_apart_y = _rowApart;         
        
        canvas.drawText(getResources().getString(R.string.YESTERDAY_SCORE_HEADING), 1, i, _boldTextPaint);
        int date_x = BOARD_WIDTH-(int)(5.5*_letterWidth);
        _startYesterdayY = i;
        int y = drawYesterdayScores(canvas, name_x, date_x, content_init_y, content_row_apart_y,i);
        _endYesterdayY = y;
        return y;
    }

    /**
     * Draws the two-column table with a tappable rounded box around each early entry's score. The
     * left edge of every box in a column comes from the first record's score position, so boxes in
     * a column share one left edge.
     */
    private int drawYesterdayScores(Canvas canvas, int name_x, int date_x, int content_init_y, int content_row_apart_y, int startY) {
        yesterdayPlayerCoordinateMap.clear();

        int middle_x = BOARD_WIDTH/2;
        ArrayList<DailyGameRecord> gameRecords = PersistData.get().getYesterdayGameRecords();

        int y = 0;
        int firstX = 0;
        int secondX = 0;

        if (gameRecords.size() <= 0) {
            y = content_init_y;
        } else {
            DailyGameRecord gr = gameRecords.get(0);
            firstX = middle_x-getLeftScoreOffset(gr.score)*_letterWidth;
            secondX = date_x+getRightScoreOffset(gr.score)*_letterWidth;
        }
        
        // _selectPaint is shared with the selected-bubble outline, so its thin stroke is restored
        // after the loop.
        _selectPaint.setStrokeWidth(1);

        for (int i=0; i < gameRecords.size(); i+=2) {
            DailyGameRecord gr = gameRecords.get(i);
            y = content_init_y+(i/2)*content_row_apart_y;
            canvas.drawText((i<9?" ":"")+(i+1)+" " + gr.name, name_x, y, _textPaint);

            int scoreX = middle_x-getLeftScoreOffset(gr.score)*_letterWidth;
            // Only ranks 1 to 9 get a box and can be tapped; ranks 10 and up show plain scores.
            boolean allowReview = i < 9 ? true:false;
            drawScoreAndRoundRectBackground(canvas, y, scoreX, firstX, gr, allowReview);

            if ((i+1) < gameRecords.size()) {
                DailyGameRecord gr1 = gameRecords.get(i+1);
                int name2_x = middle_x+_letterWidth*1;
                canvas.drawText((i<8?" ":"")+(i+2)+" "+gr1.name, name2_x, y, _textPaint);
                scoreX = date_x+getRightScoreOffset(gr1.score)*_letterWidth;
                allowReview = i < 8 ? true:false;
                drawScoreAndRoundRectBackground(canvas, y, scoreX, secondX, gr1, allowReview);
            }
        }
        
        _selectPaint.setStrokeWidth(DeviceConfig.get().getStrokeWidth());
        
        y += content_row_apart_y/2;
        
        canvas.drawLine(1, startY, 1, y, _textPaint);
        canvas.drawLine(BOARD_WIDTH/2, _rowApart+startY,BOARD_WIDTH/2, y, _textPaint);
        
        if (gameRecords.size()%2 == 0) {
            canvas.drawLine(1, y, (BOARD_WIDTH-1), y, _textPaint);
            canvas.drawLine(BOARD_WIDTH-1, startY,BOARD_WIDTH-1, y, _textPaint);
        } else {
            canvas.drawLine(1, y, BOARD_WIDTH/2, y, _textPaint);
            canvas.drawLine(BOARD_WIDTH/2, y-_rowApart, BOARD_WIDTH-1, y-_rowApart, _textPaint);
            canvas.drawLine(BOARD_WIDTH-1, startY,BOARD_WIDTH-1, y-_rowApart, _textPaint);
        }
        return y;
    }

    /**
     * Draws the score and, when allowed, a rounded box around it that is also stored as that
     * name's tap target; a repeated name overwrites the earlier box. The padding hoff roughly
     * centers the box in the row: with rowApart 40, text height 20 and letter 10, hoff = 10 - 2 =
     * 8.
     */
    private void drawScoreAndRoundRectBackground(Canvas canvas, int y, int scoreX, int boundX, DailyGameRecord gr, boolean allowReview) {
        String score = String.valueOf(gr.score);
        canvas.drawText(score, scoreX, y, _textPaint);
        if (allowReview) {
            RectF rectf = new RectF();
            Rect clipBounds = new Rect();
            _textPaint.getTextBounds(score, 0, score.length(), clipBounds);
            int hoff = (_rowApart -clipBounds.height())/2-_letterWidth/5;
            rectf.left = boundX-hoff;
            rectf.top = y-clipBounds.height()-hoff;
            rectf.right = clipBounds.width()+scoreX+hoff;
            rectf.bottom = y+hoff;
            canvas.drawRoundRect(rectf, _roundCornerVal, _roundCornerVal, _selectPaint);
            yesterdayPlayerCoordinateMap.put(gr.name, rectf);
        }
    }

    /**
     * Pairs a star bitmap with the count printed above it.
     */
    class StarAndCount {
        public Bitmap star = null;
        int count = 0;

        public StarAndCount(Bitmap star, int count) {
            super();
            this.star = star;
            this.count = count;
        }
        
    }
    
    /**
     * Returns the measured bounds of three "w" characters for scores below 1000, otherwise of
     * four.
     */
    private Rect getScoreBounds(int score) {
        return score < 1000 ? _clipBounds3 : _clipBounds4;
    }
    /**
     * Letters to step left of the board middle: 4 below 1000, 5 below 10000, otherwise 6. Longer
     * scores start further left and so end near the same spot.
     */
    private int getLeftScoreOffset(int score) {
        return score < 1000 ? 4 : (score < 10000 ? 5 : 6);
    }

    /**
     * Letters to shift right of the date column: 1 below 1000, 0 below 10000, -1 above that, so
     * scores end near the same x.
     */
    private int getRightScoreOffset(int score) {
        return score < 1000 ? 1 : (score < 10000 ? 0 : -1);
    }
    /**
     * Cell (r, c) is drawn at pixel (c*(BUBBLE_SIZE-1), r*(BUBBLE_SIZE-1)), matching the one-pixel
     * overlap used by the board.
     */
    private void drawBubblesInCollection(Canvas canvas, ArrayList<LocInfo> connectedBubbles) {        
        for (int i = 0; i < connectedBubbles.size(); i++) { 
            LocInfo locInfo = connectedBubbles.get(i);
            drawBubble(canvas,(locInfo.c * (BUBBLE_SIZE)-locInfo.c), (locInfo.r * (BUBBLE_SIZE)-locInfo.r), BUBBLE_SIZE, locInfo.color,STYLE_SELECTED_BUBBLE);
        } // End of for      
    } // End of method

    // Draw the track ball position
    private void drawTrackBallPos(Canvas canvas) {
        // Example: cursor row 4 at size 50 sits at y = 4*49 = 196.
        int x = _state._trackBallX * (BUBBLE_SIZE)-_state._trackBallX;
        int y = _state._trackBallY * (BUBBLE_SIZE)-_state._trackBallY;                          
        // The cursor box is drawn only when the selected row is at or below the empty rows at the
        // top of the board.
        if (_state._selectRow >= GameApplication.getBubbleModel().countTopEmptyRows()) {
            canvas.drawRect(LEFT_BUBBLE_BOARD+x, y, LEFT_BUBBLE_BOARD+x + BUBBLE_SIZE-1, BUBBLE_SIZE + y-1, _trackBallPaint);                         
            if (_selectionPoints > 0) {
                // Bubbles of color 3 or 4 get their points in the dark paint; all other colors use
                // the normal on-bubble paint.
                if (_bubbleModel.getColor(_state._trackBallY,  _state._trackBallX) == 3 ||_bubbleModel.getColor(_state._trackBallY,  _state._trackBallX) == 4) {
                    canvas.drawText(String.valueOf(_selectionPoints), calOnBubblePointsPosXOffet()+x, BUBBLE_SIZE/2+y+_letterWidth/2, _pointsOnBubblePaintBlack);
                } else {
                    canvas.drawText(String.valueOf(_selectionPoints), calOnBubblePointsPosXOffet()+x, BUBBLE_SIZE/2+y+_letterWidth/2, _pointsOnBubblePaint);
                }
            }
        } 
    }

    /**
     * Centers the points text by moving left half a letter per digit, up to four digits. Example:
     * 25 points at size 50 with letter 10 gives 25 - 10 = 15.
     */
    private int calOnBubblePointsPosXOffet() {
        return _selectionPoints < 10 ? (int)(BUBBLE_SIZE/2-_letterWidth*0.5) 
                : (_selectionPoints < 100 ? BUBBLE_SIZE/2-_letterWidth 
                        : (_selectionPoints < 1000 ? (int)(BUBBLE_SIZE/2-_letterWidth*1.5) : 
                            BUBBLE_SIZE/2-_letterWidth*2));
    }


    /**
     * Draws every non-empty cell (-1 is empty) in row-major order. The first cell found of each
     * color also shows how many bubbles of that color remain, so each color's count appears once,
     * on its topmost-left bubble.
     */
    private void drawCurrentBubbleBoard(Canvas canvas) {
        boolean drawBubblesCounter = true;
        boolean colorCountDrawn[] = {false, false, false, false, false};
        int xScoreOffset = BUBBLE_SIZE/16;
        int yScoreOffset = BUBBLE_SIZE/2+_letterWidth/2;

        try {           
            // Display the bubble board
            for (int i = 0; i < _rows; ++i) {
                int y = BUBBLE_SIZE * i - i;                            
                for (int j = 0; j < _cols; ++j) {

                    int x = BUBBLE_SIZE * j - j;
                    byte colorIndex = _bubbleModel.getColor((byte)i, (byte)j);

                    if (colorIndex != -1) {
                        drawBubble(canvas, x, y, BUBBLE_SIZE, colorIndex, STYLE_BUBBLE);
                        if (drawBubblesCounter && !colorCountDrawn[colorIndex]) {
                            colorCountDrawn[colorIndex] = true;
                            canvas.drawText(""+_bubbleModel.getBubblesCounter()[colorIndex], x+xScoreOffset,y+yScoreOffset,_pointsOnBubblePaint);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            _context.getHandler().sendMessage(MessageUtil.createExceptionMessage(ex.getMessage()));
        }
    }
 
    /**
     * True only when a check was requested and the selected cell is in the stored group with its
     * current color unchanged. The color test rejects a group stored before the board changed. A
     * null or empty group gives false.
     */
    private boolean newSelectionIsSameAsPreviousSelection() {
        if (_state._checkCollaps && _state._prevConnectedBubbles != null) {
            for (int i = 0; i < _state._prevConnectedBubbles.size(); i++) {
                LocInfo locInfo = _state._prevConnectedBubbles.get(i);                
                if (locInfo.r == _state._selectRow && locInfo.c == _state._selectCol 
                        && locInfo.color == _bubbleModel.getColor(_state._selectRow, _state._selectCol)) {
                    return true;
                } // End of if
            } // End of for
        } // End of if
        return false;
    } // End of method

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Review mode shows yesterday's game read-only, so touches are consumed and ignored.
        if (GameApplication.getGameState()._review) {
            return true;
        }
        _state._checkCollaps = false;
        _state._refreshOnly = false;
        int x = (int)event.getX();
        int y = (int)event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_MOVE:
            // Dragging scrolls by the finger's vertical movement since the last event, so the
            // board follows the finger.
            scrollBy(0, _state._prevMoveY - y); 
            _state._prevMoveY = y;
            _newlyCentered = false;
            break;
        case MotionEvent.ACTION_DOWN:
            _state._prevMoveY = y;
            _state._scrollYOnDown = getScrollY();
            break;
        case MotionEvent.ACTION_UP:
            long downTime = event.getDownTime();
            long eventTime = event.getEventTime();          
            int scrollYDiff = _state._scrollYOnDown - getScrollY();
            // Counts as a tap only if the scroll moved less than one row up or down and the press
            // lasted at most 400 ms; anything else was a drag.
            if (scrollYDiff < _rowApart && scrollYDiff > -_rowApart && (eventTime - downTime) <= 400) {

                _state._justUndo = false;
                // Integer division truncates toward zero, so negative positions are stepped down
                // by one. Example: -10/49 is 0, which becomes -1 and falls outside the board.
                _state._selectRow = (byte) ((getScrollY() + y) / (BUBBLE_SIZE-1));
                if ((getScrollY() + y) < 0)
                    _state._selectRow--;
                _state._selectCol = (byte) ((getScrollX() + x) / (BUBBLE_SIZE-1));
                if ((getScrollX() + x) < 0)
                    _state._selectCol--;
                // A tap inside the board moves the cursor and asks the next draw to check for a
                // break. A tap outside clears the stored group, so a following tap cannot break
                // anything.
                if (_state._selectRow < _rows && _state._selectCol < _cols && _state._selectRow >= 0 && _state._selectCol >= 0) {
                    _state._trackBallX = _state._selectCol;
                    _state._trackBallY = _state._selectRow;
                    _state._checkCollaps = true;
                    invalidate();
                } else {
                    setPreviousConnectedBubbles(null);
                }
                
                // Positions recorded during the last draw are in board coordinates, so the tap's y
                // includes the scroll offset and its x is compared after adding the board's
                // horizontal offset.
                int intentToTabY = y+getScrollY();

                if (intentToTabY < _startOnlinePlayerY) {
                    for (String name : playerCoordinateMap.keySet()) {
                        Point pt = playerCoordinateMap.get(name);
                        // A name's hit area runs from the text height plus two margins above its
                        // baseline to one margin below it, and across the character count times
                        // the width of "w".
                        if (intentToTabY < pt.y+_margin && (pt.y-_margin*2-_clipBounds1.height()) < intentToTabY 
                                && x < _halfScreenBoardWidthDiff+pt.x+name.length()*_clipBounds1.width() && x > _halfScreenBoardWidthDiff+pt.x) {
                            Toast.makeText(_context, name, Toast.LENGTH_SHORT).show();
                        }
                    }                    
                } else if (intentToTabY > _startYesterdayY && intentToTabY < _endYesterdayY) {
                    for (String name : yesterdayPlayerCoordinateMap.keySet()) {
                        RectF rectf = yesterdayPlayerCoordinateMap.get(name);
                        if (intentToTabY > rectf.top && rectf.bottom > intentToTabY 
                                && x < _halfScreenBoardWidthDiff+rectf.right && x > _halfScreenBoardWidthDiff+rectf.left) {
                            _context.loadingYesterdayGameBestPlayBy(name);
                            // The first matching box wins, so only one game is loaded per tap.
                            break;
                        }
                    }

                }

            }            
            break;
        } // End of switch
        // Every touch is consumed, including ones that are ignored.
        return true;
    }

    /**
     * Bubbles with a negative corner are skipped. Each bitmap is inset by one pixel on every side,
     * so neighbouring bubbles do not overlap visually.
     */
    private void drawBubble(Canvas canvas, int topLeftx, int topLefty, int bubbleSize, int colorIndex, int bubbleStyle) {
        if (topLeftx < 0 ||topLefty < 0) {
            return;
        }
        _bubblePaint.setColor(Constants.COLORS[colorIndex]);
        Rect dst = new Rect(LEFT_BUBBLE_BOARD+topLeftx+1,topLefty+1,LEFT_BUBBLE_BOARD+topLeftx+1+BUBBLE_SIZE-2,topLefty+1+BUBBLE_SIZE-2);
        // Called for every bubble so that a change to the player's UI preference shows on the next
        // draw.
        initBitmaps();
        canvas.drawBitmap(_drawingBmBubbles[colorIndex], null, dst, null );

        // The outline covers the full cell, so it sits around the inset bitmap.
        if (bubbleStyle == STYLE_SELECTED_BUBBLE) {
            canvas.drawRect(LEFT_BUBBLE_BOARD+topLeftx, topLefty, LEFT_BUBBLE_BOARD+topLeftx+bubbleSize-1, topLefty+bubbleSize-1, _selectPaint);
        }
    } // End of function

    @Override
    public void onClick(View v) {
        onClickHelper();
    }
 
    
    /**
     * Moves the selection to the cursor and requests a collapse check, exactly as breakBubble
     * does.
     */
    public void onClickHelper() {
        _state._selectCol = _state._trackBallX;
        _state._selectRow = _state._trackBallY;
        _state._checkCollaps = true;
        _state._refreshOnly = false;
        invalidate();    
    }
    
    /**
     * Each non-up/down event moves the cursor one cell in each direction the motion has, clamped
     * to the board, and scrolls if needed. Because _refreshOnly is set, the redraw highlights the
     * new group but cannot break it or start the one-tap timer.
     */
    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (GameApplication.getGameState()._review) {
            return true;
        }
        _state._checkCollaps = false;
        _state._refreshOnly = true;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            break;
        case MotionEvent.ACTION_UP:
            break;
        default:
            if (event.getX() > 0) {
                // Move right
                _state._trackBallX = (byte) (_state._trackBallX < _cols-1 ? _state._trackBallX+1 : _cols-1);
            } else if (event.getX() < 0) {
                // Move left
                _state._trackBallX = (byte) (_state._trackBallX > 0 ? _state._trackBallX-1 : 0);
            }
            if (event.getY() > 0) {
                // Move down
                _state._trackBallY = (byte) (_state._trackBallY < _rows-1 ? _state._trackBallY+1 : _rows-1);
                scrollYDown();
            } else if (event.getY() < 0) {
                // Move up
                _state._trackBallY = (byte) (_state._trackBallY > 0 ? _state._trackBallY-1 : 0);
                scrollYUp();
            }
            // The selection follows the cursor so the next draw computes and highlights the group
            // under it.
            _state._selectCol = _state._trackBallX;
            _state._selectRow = _state._trackBallY;
            invalidate();
            break;
        } // End of switch
        // Returns false even after handling the move, so the event is reported as not consumed.
        return false;
    } // End of method

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // A focus change triggers a redraw, and refresh-only keeps that redraw from breaking
        // bubbles or posting a one-tap break.
        _state._refreshOnly = true;
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus) {  
        // Same guard for window focus changes.
        _state._refreshOnly = true;
    }

    /**
     * Repaints without letting the draw break bubbles or post a one-tap break.
     */
    public void invalidateRefreshOnly() {
        _state._refreshOnly = true;
        invalidate();    
    }

    /**
     * actualY is the bottom of the cursor row relative to the visible top. The view scrolls down
     * one row when that bottom nears the visible height (capped at the device height), or when the
     * cursor is on the last row and _maxDrawY extends beyond the screen.
     */
    private void scrollYDown() {
        int actualY = _state._trackBallY * (BUBBLE_SIZE-1) + BUBBLE_SIZE
        - getScrollY();
        int displayHeight = getLayoutParams().height;
        if (displayHeight > DeviceConfig.get().getHeight()) {
            displayHeight = DeviceConfig.get().getHeight();
        }
        if ((_state._trackBallY == (_rows-1)  
                && (_maxDrawY > getScrollY() + DeviceConfig.get().getHeight()-130)) || (actualY >= displayHeight-15-12-BUBBLE_SIZE-5)) {
            scrollBy(0, BUBBLE_SIZE-1);
        }
    }

    /**
     * When the cursor row's top is above the visible top by more than a pixel, the view scrolls up
     * a full row; at exactly -1 it nudges up 3 pixels.
     */
    private void scrollYUp() {
        int actualY = _state._trackBallY * (BUBBLE_SIZE-1) - getScrollY();
        if (actualY < -1) {
            scrollBy(0, 1 - BUBBLE_SIZE);
        } else if (actualY == -1) {
            scrollBy(0, -3);
        }
    }


    /**
     * Scrolls past the empty rows at the top. Example: 3 empty rows at size 50 scrolls 147 pixels.
     */
    public void scrollOffTopEmptyRows() {
        byte topEmptyRows = GameApplication.getBubbleModel().countTopEmptyRows();        
        scrollBy(0, (BUBBLE_SIZE-1)*topEmptyRows);
    }

    /**
     * Called inside a draw just before a break. Setting refresh-only means later redraws will not
     * break or post a one-tap timer until new input clears it.
     */
    public void backup() {
        _bubbleModel.backup();
        _context.enableUndo();
        _state._refreshOnly = true;
    }
    
    /**
     * If the model restores, a selection cleared by the break is replaced with the saved cell so
     * its group is highlighted again. _justUndo stops the one-tap timer from breaking that group
     * straight away, and undo is disabled once it has been used.
     */
    public boolean restore() {
        boolean ret = _bubbleModel.restore(); 
        if (ret) {
            if (_state._selectRow == -1) {
                _state._selectRow = _bubbleModel.getSelectRowBk();
                _state._selectCol = _bubbleModel.getSelectColBk();
            }
            _context.disableUndo();
            _state._justUndo = true;
            _state._refreshOnly = true;
        }
        return ret;
    }


    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        // Refresh-only is set before the superclass call, so any redraw it triggers only repaints.
        _state._refreshOnly = true;
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
    }
}
