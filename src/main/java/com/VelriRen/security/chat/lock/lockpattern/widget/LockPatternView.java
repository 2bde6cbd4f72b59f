/*
 * Draws a 3x3 grid of dots and turns touch gestures into an ordered list of cells, reporting
 * start, each added cell, clearing and the finished pattern to an OnPatternListener. onTouchEvent
 * passes every touch point, including batched historical ones, to detectAndAddHit. That method
 * maps the point to a cell through cellAt and appends it with addCell. mPattern holds the cells in
 * order and mSelected holds them as a lookup grid, so the two must always change together. onDraw
 * reads that shared state, together with the result flags and stealth mode, to pick the path
 * colour and decide whether a path is drawn at all. Every touch down resets the previous pattern
 * and any shown result.
 */
package com.VelriRen.security.chat.lock.lockpattern.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3x3 grid of dots the user draws a pattern on. Each cell is taken at most once; a cell lying
 * exactly between the last cell and a new one on a straight line is taken too.
 */
public class LockPatternView extends View {

    /**
     * One dot of the grid; there is a single instance per position.
     */
    public static class Cell {
        /**
         * Cell does not override equals, so building all nine instances once and handing them out
         * through of() is what makes two cells at the same position the same object.
         */
        private static final Cell[][] CELLS = new Cell[3][3];

        static {
            for (int r = 0; r < 3; r++) {
                for (int c = 0; c < 3; c++) {
                    CELLS[r][c] = new Cell(r, c);
                }
            }
        }

        private final int row;
        private final int column;

        private Cell(int row, int column) {
            this.row = row;
            this.column = column;
        }

        public int getRow() {
            return row;
        }

        public int getColumn() {
            return column;
        }

        /**
         * Rejects positions outside 0..2 instead of returning null; for example, of(1, 2) always
         * returns the same CELLS[1][2].
         */
        public static Cell of(int row, int column) {
            if (row < 0 || row > 2 || column < 0 || column > 2)
                throw new IllegalArgumentException("row and column must be in 0..2");
            return CELLS[row][column];
        }

        @Override
        public String toString() {
            return "(row=" + row + ",clmn=" + column + ")";
        }
    }

    /**
     * onPatternStart comes before the first onPatternCellAdded of a gesture. The list arguments
     * are fresh copies, so a listener may keep or change them without touching the view's own
     * pattern.
     */
    public interface OnPatternListener {
        void onPatternStart();

        void onPatternCleared();

        void onPatternCellAdded(List<Cell> pattern);

        void onPatternDetected(List<Cell> pattern);
    }

    // Hit radius and dot sizes as fractions of a cell.
    private static final float HIT_RADIUS = 1f / 3f;
    /**
     * Unlike HIT_RADIUS, which cellAt scales by each axis's own cell size, these drawing sizes are
     * multiplied by the smaller cell side in onDraw.
     */
    private static final float DOT_RADIUS = 0.08f;
    private static final float SELECTED_RADIUS = 0.2f;
    private static final float LINE_WIDTH = 0.06f;

    private static final int COLOR_DOT = Color.WHITE;
    /**
     * COLOR_DRAWING is used while no result is shown; setSuccess switches to COLOR_SUCCESS or
     * COLOR_WRONG.
     */
    private static final int COLOR_DRAWING = 0xFF33B5E5;
    private static final int COLOR_SUCCESS = 0xFF4CAF50;
    private static final int COLOR_WRONG = 0xFFF44336;

    private OnPatternListener mOnPatternListener;
    /**
     * Each cell can be taken only once per gesture, so the list never holds more than nine
     * entries.
     */
    private final ArrayList<Cell> mPattern = new ArrayList<Cell>(9);
    /**
     * Indexed [row][column] and kept in step with mPattern; it is what stops a cell from being
     * added twice.
     */
    private final boolean[][] mSelected = new boolean[3][3];
    /**
     * Set by the first addCell of a gesture and cleared on touch up or reset; it gates
     * onPatternStart and the line that trails to the finger.
     */
    private boolean mPatternInProgress = false;
    /**
     * The latest finger position, which onDraw uses as the end of the trailing line; it stays -1
     * until the first touch.
     */
    private float mInProgressX = -1;
    private float mInProgressY = -1;

    /**
     * Set only by setSuccess and cleared by resetPattern, so a shown result lasts until the next
     * touch down or cancel.
     */
    private boolean mShowResult = false;
    private boolean mSuccess = false;
    private boolean mInStealthMode = false;
    private boolean mEnableHapticFeedback = true;

    private final Paint mDotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSelectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path mPath = new Path();

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setClickable(true);
        mDotPaint.setStyle(Paint.Style.FILL);
        mDotPaint.setColor(COLOR_DOT);
        mSelectedPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStyle(Paint.Style.STROKE);
        mPathPaint.setStrokeJoin(Paint.Join.ROUND);
        mPathPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setOnPatternListener(OnPatternListener onPatternListener) {
        mOnPatternListener = onPatternListener;
    }

    /**
     * Shows the current pattern as right (true) or wrong (false) until the next touch down.
     */
    public void setSuccess(boolean success) {
        // If this is called while a gesture is still going, the trailing line to the finger
        // disappears, because onDraw draws it only when no result is shown.
        mShowResult = true;
        mSuccess = success;
        invalidate();
    }

    public void setTactileFeedbackEnabled(boolean tactileFeedbackEnabled) {
        mEnableHapticFeedback = tactileFeedbackEnabled;
    }

    /**
     * Stealth mode hides the path and the selection rings only; touches are still tracked and
     * reported to the listener.
     */
    public void setInStealthMode(boolean inStealthMode) {
        mInStealthMode = inStealthMode;
        invalidate();
    }

    private float getCellWidth() {
        // Before layout the width is 0, so the result can be zero or negative; cellAt and onDraw
        // both bail out in that case.
        return (getWidth() - getPaddingLeft() - getPaddingRight()) / 3f;
    }

    private float getCellHeight() {
        return (getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float getCenterX(int column) {
        // With a width of 300 and no padding, each cell is 100 wide and column 2 is centred at
        // 250.
        return getPaddingLeft() + (column + 0.5f) * getCellWidth();
    }

    private float getCenterY(int row) {
        return getPaddingTop() + (row + 0.5f) * getCellHeight();
    }

    /**
     * The cell whose hit area holds (x, y), or null.
     */
    private Cell cellAt(float x, float y) {
        // Offsets are divided by the cell size, so each hit area is an ellipse with a radius of
        // one third of the cell. With 100x100 cells, the point (150, 160) is 0.1 from the centre
        // of (1, 1), and 0.01 <= 0.111 counts as a hit. The point (150, 190) is 0.4 away, and 0.16
        // misses every cell. A radius under one half keeps the areas from overlapping, so the
        // first match is the only one.
        float w = getCellWidth();
        float h = getCellHeight();
        if (w <= 0 || h <= 0)
            return null;
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float dx = (x - getCenterX(c)) / w;
                float dy = (y - getCenterY(r)) / h;
                if (dx * dx + dy * dy <= HIT_RADIUS * HIT_RADIUS)
                    return Cell.of(r, c);
            }
        }
        return null;
    }

    /**
     * Adds the cell at (x, y) if it is new, with the cell between it and the last one first.
     * Returns the added cell or null.
     */
    private Cell detectAndAddHit(float x, float y) {
        Cell cell = cellAt(x, y);
        // Returning null for an already-taken cell means sliding back over it adds nothing and
        // fires no callback.
        if (cell == null || mSelected[cell.row][cell.column])
            return null;
        if (!mPattern.isEmpty()) {
            Cell last = mPattern.get(mPattern.size() - 1);
            int dRow = cell.row - last.row;
            int dColumn = cell.column - last.column;
            // Both steps even (0 or 2): there is a cell exactly in the middle.
            if (dRow % 2 == 0 && dColumn % 2 == 0) {
                Cell middle = Cell.of(last.row + dRow / 2, last.column + dColumn / 2);
                // A middle cell that is already selected is skipped, so each cell stays in the
                // pattern once.
                if (!mSelected[middle.row][middle.column])
                    addCell(middle);
            }
        }
        addCell(cell);
        return cell;
    }

    private void addCell(Cell cell) {
        // The middle-cell step runs only when the pattern is non-empty, so the cell that starts a
        // gesture is always the one under the finger.
        if (!mPatternInProgress) {
            mPatternInProgress = true;
            if (mOnPatternListener != null)
                mOnPatternListener.onPatternStart();
        }
        mSelected[cell.row][cell.column] = true;
        mPattern.add(cell);
        if (mEnableHapticFeedback) {
            // FLAG_IGNORE_VIEW_SETTING bypasses the view's own haptic setting, so at the view
            // level only mEnableHapticFeedback decides.
            performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY,
                    HapticFeedbackConstants.FLAG_IGNORE_VIEW_SETTING);
        }
        if (mOnPatternListener != null)
            mOnPatternListener.onPatternCellAdded(new ArrayList<Cell>(mPattern));
    }

    private void resetPattern() {
        // The listener is not notified here; each caller decides whether to send onPatternCleared.
        // The finger position is left as it is.
        mPattern.clear();
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                mSelected[r][c] = false;
            }
        }
        mShowResult = false;
        mPatternInProgress = false;
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled view reports the touch as unhandled and leaves any existing pattern and
        // result on screen.
        if (!isEnabled())
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // A touch down always wipes the old pattern first. If it lands outside every hit
                // area, the listener hears onPatternCleared and the gesture goes on; a cell
                // reached later in the move then starts the pattern through addCell.
                resetPattern();
                mInProgressX = event.getX();
                mInProgressY = event.getY();
                if (detectAndAddHit(mInProgressX, mInProgressY) == null && mOnPatternListener != null)
                    mOnPatternListener.onPatternCleared();
                invalidate();
                return true;

            case MotionEvent.ACTION_MOVE:
                // Historical points are checked in order before the current one, so a fast swipe
                // still takes cells it crossed between two reported events.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    detectAndAddHit(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                mInProgressX = event.getX();
                mInProgressY = event.getY();
                detectAndAddHit(mInProgressX, mInProgressY);
                invalidate();
                return true;

            case MotionEvent.ACTION_UP:
                // A touch up with no cells sends nothing. Otherwise the gesture ends but the cells
                // stay drawn in the drawing colour until setSuccess or the next touch down.
                if (!mPattern.isEmpty()) {
                    mPatternInProgress = false;
                    if (mOnPatternListener != null)
                        mOnPatternListener.onPatternDetected(new ArrayList<Cell>(mPattern));
                }
                invalidate();
                return true;

            // No invalidate is needed here because resetPattern already calls it.
            case MotionEvent.ACTION_CANCEL:
                resetPattern();
                if (mOnPatternListener != null)
                    mOnPatternListener.onPatternCleared();
                return true;
        }
        // Other actions, such as extra pointers, are left unhandled.
        return false;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getCellWidth();
        float h = getCellHeight();
        if (w <= 0 || h <= 0)
            return;
        // Using the smaller side keeps dots round and the same scale when cells are not square.
        float size = Math.min(w, h);

        int color = COLOR_DRAWING;
        if (mShowResult)
            color = mSuccess ? COLOR_SUCCESS : COLOR_WRONG;
        // In stealth mode both the path and the selection rings are left out; the plain dots are
        // still drawn.
        boolean showPath = !mInStealthMode && !mPattern.isEmpty();

        if (showPath) {
            // rewind clears the reused path while keeping its storage, so it is rebuilt from
            // mPattern on every draw.
            mPath.rewind();
            for (int i = 0; i < mPattern.size(); i++) {
                Cell cell = mPattern.get(i);
                float x = getCenterX(cell.column);
                float y = getCenterY(cell.row);
                if (i == 0)
                    mPath.moveTo(x, y);
                else
                    mPath.lineTo(x, y);
            }
            // The line follows the finger while drawing.
            if (mPatternInProgress && !mShowResult)
                mPath.lineTo(mInProgressX, mInProgressY);
            mPathPaint.setColor(color);
            mPathPaint.setStrokeWidth(size * LINE_WIDTH);
            canvas.drawPath(mPath, mPathPaint);
        }

        mSelectedPaint.setColor(color);
        mSelectedPaint.setStrokeWidth(size * LINE_WIDTH / 2);
        for (int r = 0; r < 3; r++) {
            for (int c = 0; c < 3; c++) {
                float x = getCenterX(c);
                float y = getCenterY(r);
                // Dots are drawn after the path so they sit on top of the line.
                canvas.drawCircle(x, y, size * DOT_RADIUS, mDotPaint);
                if (showPath && mSelected[r][c])
                    canvas.drawCircle(x, y, size * SELECTED_RADIUS, mSelectedPaint);
            }
        }
    }
}
