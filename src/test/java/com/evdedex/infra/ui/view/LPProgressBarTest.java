package com.evdedex.infra.ui.view;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.evdedex.infra.ui.R;
import com.evdedex.infra.ui.view.ui.progress.LPProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Draws LPProgressBar under native graphics and checks where its red segment is as simulated time
 * passes. With 400 px of width and a weight of 0.25, the segment is 100 px long, and one pass
 * takes 1000 ms. The test checks that the bar is 4dp tall under AT_MOST. It then checks that the
 * segment moves while the bar is visible, that it holds still while the bar is invisible or
 * detached, and that it resumes without counting the paused time.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LPProgressBarTest {

    /**
     * Moves the clock in 10 ms steps and drains the main looper after each one, so each animation
     * frame sees a new time. millis is rounded up to a multiple of 10.
     */
    private static void idle(long millis) {
        for (long t = 0; t < millis; t += 10) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Draws the view into a new ARGB bitmap and reads one pixel on the middle row. A pixel with
     * nothing painted on it reads as 0.
     */
    private static int pixelAt(View view, int x) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, view.getHeight() / 2);
    }

    @Test
    public void segmentSlidesWhileVisibleAndStopsOtherwise() {
        ShadowChoreographer.setPaused(true); // frames come only as the clock advances
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.progress_color, "#FF0000")
                .addAttribute(R.attr.progress_weight, "0.25")
                .addAttribute(R.attr.progress_animation_duration, "1000")
                .build();
        LPProgressBar bar = new LPProgressBar(activity, attrs);
        FrameLayout root = new FrameLayout(activity);
        // The segment length follows from the bar's 400 px width: 0.25 x 400 = 100 px.
        root.addView(bar, new FrameLayout.LayoutParams(400, FrameLayout.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, 400, 100);
        float density = activity.getResources().getDisplayMetrics().density;
        assertEquals(Math.round(4 * density), bar.getHeight()); // 4dp under AT_MOST

        bar.setVisibility(View.VISIBLE);
        idle(500);
        // progress 0.5: the 100px segment spans 150..250
        assertEquals(Color.RED, pixelAt(bar, 200));
        // x = 100 lies left of the segment, so it is unpainted.
        assertEquals(0, pixelAt(bar, 100));

        bar.setVisibility(View.INVISIBLE);
        idle(250);
        // After 250 ms of simulated time while invisible, the pixel at 200 is still red, so the
        // animation did not advance.
        assertEquals(Color.RED, pixelAt(bar, 200)); // stopped where it was

        // 500 ms visible before the pause plus 250 ms now makes 750 ms of the 1000, which is the
        // 3/4 the next check relies on.
        bar.setVisibility(View.VISIBLE);
        idle(250);
        // resumed from half way: at 3/4 of the time (eased: 0.85) the segment spans 326..426
        assertEquals(0, pixelAt(bar, 200));
        assertEquals(Color.RED, pixelAt(bar, 350));

        root.removeView(bar); // detached: stopped
        idle(100);
        // After 100 ms detached, the segment is still at the spot it held before removal.
        assertEquals(Color.RED, pixelAt(bar, 350));
    }
}
