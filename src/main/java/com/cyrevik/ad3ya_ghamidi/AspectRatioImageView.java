/*
 * Sizes an ImageView so that it keeps the drawable's aspect ratio across the width, the height or
 * both, as the fit attribute selects. The constructor reads fit, an ancestor id and two ratios
 * from XML once, into final fields. onMeasure starts with the space the measure specs offer, less
 * padding, and may shrink that space to a fraction of a named ancestor's size. It then scales the
 * drawable's intrinsic size into the space and hands exact specs to ImageView's own measuring.
 * With no drawable, no fit mode, or no positive intrinsic size on the side it needs, the view
 * measures as a plain ImageView.
 */
package com.cyrevik.ad3ya_ghamidi;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An implementation of ImageView that can resize itself based on the dimensions of its parent and/or the content it
 * holds as well as resize dependent on specified ratios of parent height and width.
 */
public class AspectRatioImageView extends ImageView 
{
	/**
	 * Bit 1 of the fit attribute sets fitWidth and bit 2 sets fitHeight, so the value 3 turns on
	 * both.
	 */
	private final boolean fitWidth;
	private final boolean fitHeight;
	/**
	 * Id of the ancestor view to size against. It is -1 when the attribute is absent, which turns
	 * the ancestor lookup off.
	 */
	private final int parentId;
	/**
	 * Fractions of the ancestor's width and height. Both default to 1, and the ancestor is looked
	 * up only when at least one of them differs from 1.
	 */
	private final double widthRatio;
	private final double heightRatio;
	
    public AspectRatioImageView(Context context, AttributeSet attrs) 
    {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
        
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        fitWidth = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 1) == 1);
        fitHeight = ((a.getInt(R.styleable.AspectRatioImageView_fit, 0) & 2) == 2);
		parentId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, -1);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		// Returns the TypedArray to the shared pool. The values it held are already copied into
		// the fields.
		a.recycle();
    }
    
    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) 
    {
    	final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
    	final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
    	
    	final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
    	final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
    	
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
    	
		// Room for content is the spec size less padding. The drawable is scaled into these two
		// values.
		double pWidth = widthSize - horizontalPadding;
		double pHeight = heightSize - verticalPadding;

		if (parentId != -1 && (widthRatio != 1.f || heightRatio != 1.f))
		{
			ViewParent p = getParent();
			// Walks up the parent chain and stops at the first ancestor whose id matches.
			while (p != null)
			{
				View pView = (View)p;
				if (pView.getId() == parentId)
				{
					ViewGroup.LayoutParams lp = pView.getLayoutParams();
					
					if (lp != null)
					{
						// A positive layout size is a fixed dimension. MATCH_PARENT and
						// WRAP_CONTENT are negative constants, so for them the ancestor's measured
						// size is used. Example: a measured width of 1000 with widthRatio 0.5 and
						// 20 of padding gives ppWidth 480, which replaces any larger pWidth.
						final int lpWidth = lp.width > 0 ? lp.width : pView.getMeasuredWidth();
						final int lpHeight = lp.height > 0 ? lp.height : pView.getMeasuredHeight();
						
						final double ppWidth = lpWidth * widthRatio - horizontalPadding;
						final double ppHeight = lpHeight * heightRatio - verticalPadding;

						// These checks only narrow the space, never widen it, and they ignore a
						// non-positive result.
						if (ppWidth > 0. && pWidth > ppWidth)
							pWidth = ppWidth; 
						
						if (ppHeight> 0. && pHeight > ppHeight)
							pHeight = ppHeight; 
					}
					break;
				}
				p = pView.getParent(); 
			}
		}
    	
		final Drawable d = getDrawable();
		
		if (d != null)
		{
	    	if (fitWidth && fitHeight)
	    	{
	    		final double dWidth = d.getIntrinsicWidth();
	    		final double dHeight = d.getIntrinsicHeight();
	    		
	    		// Drawables with no intrinsic size, such as plain colors, report -1 here, so they
	    		// take the default measuring below.
	    		if (dWidth > 0. && dHeight > 0.)
	    		{
	    			// Uses the smaller scale so both sides fit. For a 200x100 drawable in 300x300,
	    			// min(1.5, 3) = 1.5, which gives 300x150 plus padding. An unspecified side, as in
	    			// a scrolling container, sets no limit, so the other side alone gives the scale.
	    			final double scaleFactor = heightMode == MeasureSpec.UNSPECIFIED ? Math.abs(pWidth / dWidth)
	    					: widthMode == MeasureSpec.UNSPECIFIED ? Math.abs(pHeight / dHeight)
	    					: Math.min(Math.abs(pWidth / dWidth), Math.abs(pHeight / dHeight));
	    			
	    			super.onMeasure(
	    					MeasureSpec.makeMeasureSpec((int)(dWidth * scaleFactor + .5d) + horizontalPadding, MeasureSpec.EXACTLY), 
	    					MeasureSpec.makeMeasureSpec((int)(dHeight * scaleFactor + .5d) + verticalPadding, MeasureSpec.EXACTLY));
	    			return;
	    		}
	    		else
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	else if (fitWidth)
	    	{
	    		final double dWidth = d.getIntrinsicWidth();
	    		if (dWidth > 0.)
	    		{
	    			final double dHeight = d.getIntrinsicHeight();
	    			// Height follows the width by the drawable's ratio. pWidth 300 with a 200x100
	    			// drawable gives 150, plus vertical padding, as an exact height, and the width
	    			// spec passes through unchanged. Adding 0.5 before the int cast rounds to the
	    			// nearest pixel.
	    			final double rHeight = pWidth * dHeight / dWidth;
	    			super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int)(rHeight + .5d) + verticalPadding, MeasureSpec.EXACTLY));
	    			return;
	    		}
	    		else
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	else if (fitHeight)
	    	{
	    		final double dHeight = d.getIntrinsicHeight();
	    		if (dHeight > 0.)
	    		{
	    			final double dWidth = d.getIntrinsicWidth();
	    			// Width follows the height the same way. pHeight 100 with a 200x100 drawable
	    			// gives 200, plus horizontal padding, as an exact width.
	    			final double rWidth = pHeight * dWidth / dHeight;
	    			super.onMeasure(MeasureSpec.makeMeasureSpec((int)(rWidth + .5d) + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
	    			return;
	    		}
	    		else
	    			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	    	}
	    	else
	    		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
