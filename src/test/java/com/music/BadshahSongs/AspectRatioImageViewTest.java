/*
 * Builds AspectRatioImageView from Robolectric attribute sets, measures it under given specs and
 * compares the measured size as a WxH string. The 200x100 test image has a 2:1 ratio, so every
 * expected size keeps the width at twice the height. The cases cover scaling by both sides, by
 * width only, and a width cap taken from an ancestor named by layoutRefId.
 */
package com.music.BadshahSongs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/**
 * Measures AspectRatioImageView built from attributes the way layout inflation passes them.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void scaleByWidthAndHeightFitsDrawableInBox() {
        for (int mode : new int[] {View.MeasureSpec.EXACTLY, View.MeasureSpec.AT_MOST}) {
            final AspectRatioImageView view = view("width|height", image());
            view.setPadding(10, 5, 10, 5);
            // Worked case: 420 wide minus 20 horizontal padding leaves 400 for the image, so it is
            // 200 high; adding 10 vertical padding gives 420x210, which fits within 310.
            measure(view, 420, 310, mode);
            assertEquals("mode " + mode, "420x210", size(view));
        }
        // A drawable without intrinsic size falls back to the plain ImageView measurement.
        final ImageView plain = new ImageView(context);
        // A plain ImageView with the same sizeless drawable and the same specs gives the expected
        // size.
        plain.setImageDrawable(new ColorDrawable(0xff000000));
        final AspectRatioImageView view = view("width|height", new ColorDrawable(0xff000000));
        measure(plain, 420, 310, View.MeasureSpec.AT_MOST);
        measure(view, 420, 310, View.MeasureSpec.AT_MOST);
        assertEquals(size(plain), size(view));
    }

    @Test
    public void scaleByWidthSetsHeightAndReferenceLayoutCapsWidth() {
        final AspectRatioImageView byWidth = view("width", image());
        // Height follows from width alone: 300 / 2 = 150, and the 1000 height is not used.
        measure(byWidth, 300, 1000, View.MeasureSpec.EXACTLY);
        assertEquals("300x150", size(byWidth));

        final FrameLayout ref = new FrameLayout(context);
        ref.setId(R.id.scrollview);
        ref.setLayoutParams(new ViewGroup.LayoutParams(600, ViewGroup.LayoutParams.WRAP_CONTENT));
        // widthRatio 0.5 of the 600-wide reference caps the width at 300, below the 400 offered,
        // so the height is 150.
        final AspectRatioImageView capped = new AspectRatioImageView(context, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.scaleBy, "width|height").addAttribute(R.attr.layoutRefId, "@id/scrollview")
                .addAttribute(R.attr.widthRatio, "0.5").build());
        capped.setImageDrawable(image());
        ref.addView(capped);
        measure(capped, 400, 300, View.MeasureSpec.EXACTLY);
        assertEquals("300x150", size(capped));

        // In a window with no ancestor of that id, the walk ends at the window root: no cap.
        ref.removeView(capped);
        // setContentView attaches the view to a window, so its walk up the parents reaches the
        // window root instead of ref.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(capped);
        measure(capped, 400, 300, View.MeasureSpec.EXACTLY);
        assertEquals("400x200", size(capped));
    }

    private AspectRatioImageView view(String scaleBy, Drawable drawable) {
        final AspectRatioImageView view = new AspectRatioImageView(context,
                Robolectric.buildAttributeSet().addAttribute(R.attr.scaleBy, scaleBy).build());
        view.setImageDrawable(drawable);
        return view;
    }

    /** A 200x100 image at the screen density, so its intrinsic size is 200x100. */
    private Drawable image() {
        final Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        bitmap.setDensity(context.getResources().getDisplayMetrics().densityDpi);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    private static void measure(View view, int width, int height, int mode) {
        // Both dimensions use the same mode, so the EXACTLY and AT_MOST cases differ only in how
        // strictly the box binds.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, mode), View.MeasureSpec.makeMeasureSpec(height, mode));
    }

    private static String size(View view) {
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }
}
