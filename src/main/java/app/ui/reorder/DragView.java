/*
 * Shows a floating bitmap copy of a list item that follows the finger during a drag and can glide
 * back to its slot. beginDrag snapshots the anchor view into a plain View's background, sizes it
 * to match, and records the offset between the touch point and the anchor's centre; setTranslation
 * then adds that offset to each new touch point. translationX and translationY hold the snapshot's
 * centre, and updatePosition turns the vertical one into the view's top edge. animateBack animates
 * those two values through the setters by property name.
 */
package app.ui.reorder;

import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

public class DragView
{
    public View view;
    public float translationX;
    public float translationY;
    public float offsetX;
    public float offsetY;

    public static final int ANIMATION_DURATION_MS = 250;

    public DragView(Context context)
    {
        view = new View(context);
        hide();
    }

    public View getView()
    {
        return view;
    }

    public void beginDrag(View anchorView, float startX, float startY)
    {
        show();

        snapshotTo(anchorView, view);

        matchSize(anchorView, view);

        // Center of the snapshot placed over the anchor view
        float x = anchorView.getX() - (view.getMeasuredWidth() - anchorView.getMeasuredWidth()) / 2 + view.getMeasuredWidth() / 2;
        // After matchSize the size terms cancel, so x and y are the anchor's centre; an anchor at
        // y=100 with height 60 gives 100 + 30 = 130.
        float y = anchorView.getY() - (view.getMeasuredHeight() - anchorView.getMeasuredHeight()) / 2 + view.getMeasuredHeight() / 2;

        offsetX = x - startX;
        // A touch at y=150 gives offsetY = -20, so setTranslation(x, 150) yields translationY 130
        // and the snapshot's top lands at 130 - 30 = 100, over the anchor.
        offsetY = y - startY;
        setTranslation(startX, startY);
    }

    public void animateBack(View anchorView, AnimatorListenerAdapter listener)
    {
        float x = anchorView.getX() - (view.getMeasuredWidth() - anchorView.getMeasuredWidth()) / 2 + view.getMeasuredWidth() / 2;
        float y = anchorView.getY() - (view.getMeasuredHeight() - anchorView.getMeasuredHeight()) / 2 + view.getMeasuredHeight() / 2;

        // ObjectAnimator finds setTranslationX and setTranslationY by these names; those setters
        // store values as given, without adding the offset.
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this,
                PropertyValuesHolder.ofFloat("translationX", translationX, x),
                PropertyValuesHolder.ofFloat("translationY", translationY, y));

        animator.setInterpolator(new DecelerateInterpolator());
        animator.setDuration(ANIMATION_DURATION_MS);
        animator.addListener(listener);
        animator.start();
    }

    public void hide()
    {
        this.view.setVisibility(View.GONE);
    }

    private void show()
    {
        this.view.setVisibility(View.VISIBLE);
    }

    public float getTranslationX()
    {
        return translationX;
    }

    public float getTranslationY()
    {
        return translationY;
    }

    public void setTranslationX(float translationX)
    {
        this.translationX = translationX;
        updatePosition();
    }

    public void setTranslationY(float translationY)
    {
        this.translationY = translationY;
        updatePosition();
    }

    public void setTranslation(float x, float y)
    {
        this.translationX = x + offsetX;
        this.translationY = y + offsetY;
        updatePosition();
    }

    private void updatePosition()
    {
        this.view.setY(translationY-this.view.getMeasuredHeight()/2);
        this.view.invalidate();
    }

    public void snapshotTo(View anchorView, View drawView)
    {
        // Create a bitmap
        Bitmap bitmap = Bitmap.createBitmap(anchorView.getWidth(), anchorView.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The bitmap takes the anchor's current size, so the anchor needs a non-zero width and
        // height, since createBitmap rejects zero.
        anchorView.draw(canvas);
        // Set the bitmap to the draw view
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
            drawView.setBackground(new BitmapDrawable(anchorView.getResources(), bitmap));
        else
            drawView.setBackgroundDrawable(new BitmapDrawable(anchorView.getResources(),bitmap));
    }

    public void matchSize(View anchorView, View drawView)
    {
        // Match the size of the draw view to the snapshot
        drawView.setLayoutParams(new FrameLayout.LayoutParams(anchorView.getMeasuredWidth(), anchorView.getMeasuredHeight()));
        // Measures at the exact size so getMeasuredWidth and getMeasuredHeight are valid before
        // any layout pass, which the centre maths in beginDrag relies on.
        drawView.measure(View.MeasureSpec.makeMeasureSpec(anchorView.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(anchorView.getMeasuredHeight(), View.MeasureSpec.EXACTLY));
    }
}
