/*
 * Checks how AspectRatioImageView measures itself under XML attributes. Each case builds a fresh
 * view from name/value attribute pairs, gives it a 200x100 bitmap, places it inside a 400x400
 * FrameLayout with the id recycler and measures it with the given specs. The expected sizes follow
 * from the 2:1 drawable: for example, an exact width of 300 gives a height of 150.
 */
package com.cyrevik.ad3ya_ghamidi;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.AttributeSetBuilder;

/**
 * AspectRatioImageView sizes itself to a 200x100 drawable from its XML attributes.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Measures a view with the given attributes (name/value pairs) in w x h, returns "WxH". */
    private String measure(int w, int wMode, int h, int hMode, String... attrs) {
        AttributeSetBuilder builder = Robolectric.buildAttributeSet();
        for (int i = 0; i < attrs.length; i += 2) {
            // Attribute names are looked up among the app's own attr resources. getIdentifier
            // gives 0 for a name that is not defined there.
            builder.addAttribute(app.getResources().getIdentifier(attrs[i], "attr", app.getPackageName()), attrs[i + 1]);
        }
        AspectRatioImageView view = new AspectRatioImageView(app, builder.build());
        view.setImageDrawable(new BitmapDrawable(app.getResources(), Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
        FrameLayout ancestor = new FrameLayout(app);
        // The id lets the parentId attribute point at this ancestor, and its 400x400 layout params
        // give the size that the ratio attributes scale.
        ancestor.setId(R.id.recycler);
        ancestor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        ancestor.addView(view);
        view.measure(MeasureSpec.makeMeasureSpec(w, wMode), MeasureSpec.makeMeasureSpec(h, hMode));
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void fitWidthKeepsWidthAndFollowsAspect() {
        assertEquals("300x150", measure(300, MeasureSpec.EXACTLY, 1000, MeasureSpec.AT_MOST, "fit", "width"));
    }

    @Test
    public void fitHeightKeepsHeightAndFollowsAspect() {
        // The height is exactly 150 and the width may go up to 1000, so at 2:1 the width is 150
        // times 2, which is 300.
        assertEquals("300x150", measure(1000, MeasureSpec.AT_MOST, 150, MeasureSpec.EXACTLY, "fit", "height"));
    }

    @Test
    public void fitBothTakesTheSmallerScale() {
        // The width scale is 300/200 = 1.5 and the height scale is 300/100 = 3. The smaller one,
        // 1.5, gives 300x150.
        assertEquals("300x150", measure(300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST, "fit", "width|height"));
        // In a vertically scrolling container the height is unspecified and sets no limit.
        assertEquals("300x150", measure(300, MeasureSpec.EXACTLY, 0, MeasureSpec.UNSPECIFIED, "fit", "width|height"));
    }

    @Test
    public void ancestorRatioLimitsTheSpace() {
        // A quarter of the 400-high ancestor leaves 100, so scale 1 wins over 1.5.
        assertEquals("200x100", measure(300, MeasureSpec.AT_MOST, 300, MeasureSpec.AT_MOST,
                "fit", "width|height", "parentId", "@id/recycler", "heightRatio", "0.25", "widthRatio", "1"));
    }
}
