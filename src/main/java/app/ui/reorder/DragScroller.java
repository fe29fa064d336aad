/*
 * Drives continuous auto-scroll while a dragged item sits near an edge. scrollToward starts a
 * self-reposting Handler loop that calls the listener every 12 ms until stop() clears the flag and
 * the queue. In POSITION mode each tick passes a pixel offset; in COLUMN mode, left and right
 * instead emit a one-column delta at most once per second and 0 in between. The scrolling flag
 * makes a start a no-op while a loop runs, so switching direction needs stop() first.
 */
package app.ui.reorder;

import android.content.Context;
import android.os.Handler;

public class DragScroller
{
    public static final int EDGE_DP = 8;
    public static final int SCROLL_DELAY_MS = 12;
    public static final int STEP_INTERVAL_MS = 1000;

    /**
     * Bound to the looper of the thread that builds this object, so every step runs on that
     * thread.
     */
    public Handler handler = new Handler();

    public enum Direction
    {
        UP, DOWN, LEFT, RIGHT;
    }

    public enum ScrollMode
    {
        POSITION, COLUMN;
    }

    public interface ScrollListener
    {
        void onPositionScroll(int dx, int dy);

        void onColumnScroll(int delta);
    }

    public boolean scrolling;
    public int edgeSize;
    public ScrollListener listener;

    public ScrollMode mode = ScrollMode.POSITION;
    public long lastStepTime;

    public DragScroller(Context context, ScrollListener listener)
    {
        this.listener = listener;

        float density = context.getResources().getDisplayMetrics().density;
        // 8 dp in pixels, used as the per-tick scroll distance; at density 2.75 this is (int) 22.0
        // = 22.
        this.edgeSize = (int) (density * EDGE_DP);
    }

    public void stop()
    {
        scrolling = false;
        handler.removeCallbacksAndMessages(null);
    }

    public boolean isScrolling()
    {
        return scrolling;
    }

    public void scrollToward(Direction direction)
    {
        switch (direction)
        {
            case LEFT:
                if (mode == ScrollMode.POSITION)
                    startScroll(edgeSize, 0);
                else
                    startColumnScroll(1);
                break;
            case RIGHT:
                if (mode == ScrollMode.POSITION)
                    startScroll(-edgeSize, 0);
                else
                    startColumnScroll(-1);
                break;
            // Vertical directions ignore mode and always scroll by position.
            case UP:
                startScroll(0, edgeSize);
                break;
            case DOWN:
                startScroll(0, -edgeSize);
                break;
        }
    }

    private void startColumnScroll(int amount)
    {
        if (!scrolling)
        {
            scrolling = true;
            stepColumn(amount);
        }
    }

    private void startScroll(int dx, int dy)
    {
        if (!scrolling)
        {
            scrolling = true;
            stepPosition(dx, dy);
        }
    }

    private void stepPosition(final int dx, final int dy)
    {
        if (scrolling)
        {
            listener.onPositionScroll(dx, dy);

            handler.postDelayed(new Runnable()
            {
                public void run()
                {
                    stepPosition(dx, dy);
                }
            }, SCROLL_DELAY_MS);
        }
    }

    private void stepColumn(final int delta)
    {
        if (scrolling)
        {
            // lastStepTime starts at 0, so the first tick fires at once; later ticks within 1000
            // ms of it emit 0.
            if (System.currentTimeMillis() - lastStepTime > STEP_INTERVAL_MS)
            {
                listener.onColumnScroll(delta);
                lastStepTime = System.currentTimeMillis();
            }
            else
                listener.onColumnScroll(0);

            handler.postDelayed(new Runnable() {
                public void run()
                {
                    stepColumn(delta);
                }
            }, SCROLL_DELAY_MS);
        }
    }
}
