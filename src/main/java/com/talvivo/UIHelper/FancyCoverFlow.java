/*
 * Scales and fades each Gallery child by how far its centre sits from the gallery's centre,
 * through per-child static transformations that the constructor switches on. The Gallery's own
 * fade for unselected items is set to full alpha, so only this transformation dims the icons.
 */
package com.talvivo.UIHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * A horizontal, centre-locked strip of app icons (a Gallery). The selected icon sits in the
 * middle at full size; the others shrink and fade with their distance from the centre.
 */
public class FancyCoverFlow extends Gallery {

    /** Scale and alpha of an icon one full width away from the centre. */
    private static final float MIN_SCALE = 0.6f;
    private static final float MIN_ALPHA = 0.5f;

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
        setUnselectedAlpha(1.0f);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int center = getWidth() / 2;
        int childCenter = child.getLeft() + child.getWidth() / 2;
        // Kept at least 1 so that a child with no width yet does not divide by zero.
        int childWidth = Math.max(child.getWidth(), 1);
        // Distance is measured in child widths and capped at 1: a 100 px child 50 px off centre
        // gives 0.5, which yields scale 0.8 and alpha 0.75.
        float distance = Math.min(1.0f, Math.abs(childCenter - center) / (float) childWidth);

        float scale = 1.0f - (1.0f - MIN_SCALE) * distance;
        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1.0f - (1.0f - MIN_ALPHA) * distance);
        // Scaling about the child's own centre keeps the shrunken icons centred in their slots.
        t.getMatrix().setScale(scale, scale, child.getWidth() / 2.0f, child.getHeight() / 2.0f);
        return true;
    }
}
