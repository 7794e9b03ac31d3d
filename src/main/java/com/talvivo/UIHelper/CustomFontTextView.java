/*
 * A TextView whose three constructors each let FontHelper.applyCustomFont set its font from the
 * view's XML attributes. The code-only constructor has no AttributeSet and passes null.
 */
package com.talvivo.UIHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.systweak.androidantimalware.FontHelper;

/**
 * TextView that applies a custom font.
 */
public class CustomFontTextView extends TextView
{

    public CustomFontTextView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        FontHelper.applyCustomFont(this, context, attrs);
    }

    public CustomFontTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        FontHelper.applyCustomFont(this, context, attrs);
    }

    public CustomFontTextView(Context context)
    {
        super(context);
        FontHelper.applyCustomFont(this, context, null);
    }
   
}
