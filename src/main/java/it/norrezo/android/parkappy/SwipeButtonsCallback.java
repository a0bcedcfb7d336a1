/*
 * Turns left swipes on RecyclerView rows into a strip of buttons drawn behind the row, with taps
 * on those buttons reported through ButtonClickListener. Subclasses supply each row's buttons in
 * createButtons. onChildDraw creates and caches them per adapter position, draws them and limits
 * the row's movement to their combined width. onSwiped marks the row as opened and makes its
 * buttons the tap targets, while the RecyclerView touch listener sends taps inside that row to a
 * GestureDetector and closes the row on a touch elsewhere by queueing it for notifyItemChanged.
 * Constructing the callback attaches it to the RecyclerView.
 */
package it.norrezo.android.parkappy;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

public abstract class SwipeButtonsCallback extends ItemTouchHelper.SimpleCallback {

    private RecyclerView recyclerView;
    /**
     * Buttons of the opened row, the only ones tested for taps.
     */
    private List<SwipeButton> buttons;
    private GestureDetector gestureDetector;
    /**
     * Adapter position of the row swiped open, or negative when none is; touches are examined only
     * while it is zero or more.
     */
    private int openedPosition = -1;
    /**
     * Buttons built for each adapter position while that row is drawn; emptied on every completed
     * swipe.
     */
    private Map<Integer, List<SwipeButton>> buttonsByPosition;
    /**
     * Positions whose rows must be rebound to close them, drained by processPendingRefresh.
     */
    private Queue<Integer> pendingRefresh;

    // Default floating point to use to start a swipe.
    private float swipeThreshold = 0.5f;

    public int buttonWidth;

    public SwipeButtonsCallback(Context context, RecyclerView recyclerView) {
        super(0, ItemTouchHelper.LEFT);
        // 70 dp in pixels, the width each button gets at full swipe; at density 3 this is 210 px.
        buttonWidth = (int)(70 * context.getResources().getDisplayMetrics().density);
        this.recyclerView = recyclerView;
        this.buttons = new ArrayList<>();
        this.gestureDetector = new GestureDetector(context, tapListener);
        // Replaces any touch listener already set on the RecyclerView.
        this.recyclerView.setOnTouchListener(touchListener);
        this.buttonsByPosition = new HashMap<>();

        // queue that ignores positions already waiting for a refresh
        pendingRefresh = new LinkedList<Integer>(){
            @Override
            public boolean add(Integer e) {
                if(contains(e)){
                    return false;
                }
                return super.add(e);
            }
        };
        attachHelper();
    }

    private GestureDetector.SimpleOnGestureListener tapListener = new GestureDetector.SimpleOnGestureListener(){
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            // Buttons are tried in list order, and the first whose last drawn bounds contain the
            // tap handles it; the tap counts as consumed even when no button matches.
            Iterator it = buttons.iterator();

            while (it.hasNext()) {
                if (((SwipeButton)(it.next())).handleTap(e.getX(), e.getY())) {
                    break;
                }
            }
            return true;
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // With no row opened there is nothing to tap or close, so the event passes through
            // untouched.
            if (openedPosition < 0) {
                return false;
            }

            // Compute display coordinates in absolute pixels
            Point displayPoint = new Point((int) motionEvent.getRawX(),
                    (int) motionEvent.getRawY());

            // If the opened row is off screen or unbound, the holder is null and nothing happens.
            RecyclerView.ViewHolder holder = recyclerView.
                    findViewHolderForAdapterPosition(openedPosition);

            if (holder != null) {
                View viewHolder = holder.itemView;

                if (viewHolder != null) {
                    // Compute view coordinates in absolute pixels
                    Rect viewRect = new Rect();
                    viewHolder.getGlobalVisibleRect(viewRect);

                    // Restrict search to viewHolder of opened item
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN ||
                            motionEvent.getAction() == MotionEvent.ACTION_UP ||
                            motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
                        // Only the vertical band of the opened row is checked, comparing screen
                        // coordinates from getRawY with the row's global rectangle. A touch
                        // outside it closes the row by queueing it for a rebind and clearing
                        // openedPosition.
                        if (viewRect.top < displayPoint.y && viewRect.bottom > displayPoint.y) {
                            gestureDetector.onTouchEvent(motionEvent);
                        } else {
                            pendingRefresh.add(openedPosition);
                            openedPosition = -1;
                            processPendingRefresh();
                        }
                    }
                }
            }
            // Returning false leaves every event to the RecyclerView, so scrolling and the swipe
            // helper keep working.
            return false;
        }
    };

    private void drawButtons(Canvas canvas, View itemView, List<SwipeButton> buttons,
                             int position, float dX) {
        float right = itemView.getRight();
        // Splits the revealed width equally and places buttons from the right edge leftwards, so
        // the first button is rightmost. For example, dX -420 with two buttons gives 210 px each:
        // the first spans right-210 to right, the second right-420 to right-210.
        float dButtonWidth = (-1) * dX / buttons.size();

        for (SwipeButton button : buttons) {
            float left = right - dButtonWidth;
            button.draw(
                    canvas,
                    new RectF(left, itemView.getTop(), right, itemView.getBottom()),
                    position,
                    dX,
                    itemView.getWidth());
            right = left;
        }
    }

    /**
     * Bitmap resources are decoded directly and vector drawables are rasterised; any other
     * drawable type, such as a shape, throws IllegalArgumentException.
     */
    private static Bitmap loadBitmap(Context context, @DrawableRes int drawableId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);

        if(drawable instanceof BitmapDrawable) {
            return BitmapFactory.decodeResource(context.getResources(), drawableId);
        } else if(drawable instanceof VectorDrawable) {
            return vectorToBitmap((VectorDrawable) drawable);
        } else {
            throw new IllegalArgumentException("unsupported drawable type");
        }
    }

    private static Bitmap vectorToBitmap(VectorDrawable vectorDrawable) {
        // The vector is drawn at its intrinsic size into a new ARGB_8888 bitmap, with its bounds
        // set to the whole bitmap so it fills it.
        Bitmap bitmap = Bitmap.createBitmap(
                vectorDrawable.getIntrinsicWidth(),
                vectorDrawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888
        );

        Canvas canvas = new Canvas(bitmap);
        vectorDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        vectorDrawable.draw(canvas);
        return bitmap;
    }

    /**
     * Called from onChildDraw once per adapter position between completed swipes, to fill buffer
     * with that row's buttons; list order is right-to-left order on screen.
     */
    public abstract void createButtons(RecyclerView.ViewHolder viewHolder,
                                       List<SwipeButton> buffer);

    private synchronized void processPendingRefresh(){
        // Negative entries, such as the -1 queued when no row was open, are dropped rather than
        // passed to notifyItemChanged.
        while(!pendingRefresh.isEmpty()){
            int pos = pendingRefresh.poll();
            if(pos > -1){
                recyclerView.getAdapter().notifyItemChanged(pos);
            }
        }
    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        int swipeDirection = 0;
        // Header, colour, field, error and empty rows of LicensePlateAdapter cannot be swiped; all
        // others keep the left direction given to the constructor.
        if ((viewHolder instanceof LicensePlateAdapter.NewPlateHeaderViewHolder) ||
                (viewHolder instanceof LicensePlateAdapter.ColorViewHolder) ||
                (viewHolder instanceof LicensePlateAdapter.ColorAndFieldsViewHolder) ||
                (viewHolder instanceof LicensePlateAdapter.FieldsViewHolder) ||
                (viewHolder instanceof LicensePlateAdapter.ErrorViewHolder) ||
                (viewHolder instanceof LicensePlateAdapter.EmptyViewHolder)) {
            swipeDirection =  0;
        } else {
            swipeDirection =  super.getSwipeDirs(recyclerView, viewHolder);
        }

        return swipeDirection;
    }

    /**
     * Return the minimal speed for which a swipe will be dispatched to RecyclerView.
     *
     * @param defaultValue The default value(in pixels per second) used by the
     *                     ItemTouchHelper.
     * @return A tenth of the default escape velocity.
     */
    @Override
    public float getSwipeEscapeVelocity(float defaultValue) {
        return defaultValue * 0.1f;
    }

    /**
     * Returns the threshold the item has to be swiped to count as swiped.
     *
     * @param viewHolder   The ViewHolder that is being dragged by the user.
     * @return             The current swipe threshold.
     */
    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return swipeThreshold;
    }

    /**
     * Returns the maximum velocity a swipe can reach.
     *
     * @param defaultValue The default value used by the ItemTouchHelper.
     * @return             Five times the default value.
     */
    @Override
    public float getSwipeVelocityThreshold(float defaultValue) {
        return defaultValue * 5;
    }

    public void attachHelper() {
        new ItemTouchHelper(this).attachToRecyclerView(recyclerView);
    }

    /**
     * Drag and drop is not supported, so items are never moved.
     *
     * @param recyclerView The RecyclerView to which ItemTouchHelper is attached to.
     * @param viewHolder   The ViewHolder which is being dragged by the user.
     * @param target       The ViewHolder over which the currently active item is being
     *                     dragged.
     * @return Always false.
     */
    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                          RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int i) {
        // Swiping a different row closes the previously opened one; when none was open, -1 is
        // queued and later skipped.
        int pos = viewHolder.getAdapterPosition();

        if (openedPosition != pos) {
            pendingRefresh.add(openedPosition);
        }

        openedPosition = pos;
        // The buttons created while drawing this row become the tap targets; if none were created,
        // the current list is emptied instead.
        if (buttonsByPosition.containsKey(openedPosition)) {
            buttons = buttonsByPosition.get(openedPosition);
        } else {
            buttons.clear();
        }

        // Clearing the cache makes every row rebuild its buttons on its next swipe draw.
        buttonsByPosition.clear();
        // Half the total button width as a fraction of the row width. For example, 2 buttons at
        // 140 px in a 1080 px row give 140 / 1080.
        swipeThreshold = (0.5f * buttons.size() * buttonWidth) / viewHolder.itemView.getWidth();
        // Rebinds the previously opened row right away so it is redrawn closed.
        processPendingRefresh();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder,
                            float dX, float dY, int actionState, boolean isCurrentlyActive) {
        int pos = viewHolder.getAdapterPosition();
        float translationX = dX;
        View itemView = viewHolder.itemView;

        // A holder without an adapter position, for example one being removed, is neither drawn
        // nor moved. openedPosition takes its negative value, so touches are then ignored.
        if (pos < 0) {
            openedPosition = pos;
            return;
        }

        // Only leftward swipe drawing reveals buttons; rightward offsets and other action states
        // pass through unchanged.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            if (dX < 0) {
                List<SwipeButton> buffer = new ArrayList<>();

                // Buttons are created only on the first frame for a position and reused on later
                // frames.
                if (!buttonsByPosition.containsKey(pos)) {
                    createButtons(viewHolder, buffer);
                    buttonsByPosition.put(pos, buffer);
                } else {
                    buffer = buttonsByPosition.get(pos);
                }

                // Scales the finger offset so a swipe across the full row width moves the row by
                // exactly the total button width. For example, a 1080 px row with two 210 px
                // buttons and dX -540 gives -540 * 420 / 1080 = -210. With no buttons the result
                // is 0 and the row stays put.
                translationX = dX * buffer.size() * buttonWidth / itemView.getWidth();
                drawButtons(c, itemView, buffer, pos, translationX);
            }
        }

        // The scaled offset, not the raw dX, moves the row, so the buttons drawn behind it stay
        // uncovered.
        super.onChildDraw(c, recyclerView, viewHolder, translationX, dY, actionState,
                isCurrentlyActive);
    }

    /**
     * Embodiment of button used by our swipe controller.
     */
    static public class SwipeButton {
        private String text;
        private int iconRes;
        private int color;
        private RectF bounds;
        private ButtonClickListener listener;
        private int position;
        private Context context;

        public SwipeButton(Context context, String text, @DrawableRes int res, int color,
                           ButtonClickListener listener) {
            this.text = text;
            this.iconRes = res;
            this.color = color;
            this.listener = listener;
            this.context = context;
        }

        /**
         * Bounds stay null until the first draw, so a button never drawn ignores taps; the
         * reported position is the one from its last draw.
         */
        public boolean handleTap(float x, float y) {
            if (bounds != null && bounds.contains(x, y)){
                listener.onButtonClick(position);
                return true;
            }
            return false;
        }

        /**
         * Each call loads and scales the icon again, fills the bounds with the button colour and
         * draws the icon on top.
         */
        public void draw(Canvas c, RectF bounds, int pos, float dX, int itemViewWidth) {
            Rect r = new Rect();
            float height = bounds.height();
            float width = bounds.width();
            // The icon is scaled to a 70 dp square, the same size as buttonWidth.
            float size = (70 * context.getResources().getDisplayMetrics().density);
            Bitmap bitmap = loadBitmap(context, iconRes);
            int length = (int)size;
            Bitmap b = Bitmap.createScaledBitmap(bitmap, length, length, true);
            b = b.copy(Bitmap.Config.ARGB_8888, true);
            Paint p = new Paint();
            p.setColor(color);

            c.drawRect(bounds, p);

            float ratio =  width / size;
            // The source rectangle is as wide as the bounds, so the left part of the scaled icon
            // is stretched into the full bounds. For example, bounds 105 px wide and 150 px tall
            // take a 105 by 210 px slice of a 210 px icon.
            r = new Rect(0, 0, (int)(size * ratio), length);
            c.drawBitmap(b, r, bounds, p);

            // Saved so handleTap can compare later taps against them.
            this.bounds = bounds;
            this.position = pos;
        }
    }

    /**
     * Receives the adapter position of the row whose button was tapped.
     */
    public interface ButtonClickListener {
        public abstract void onButtonClick(int position);
    }
}
