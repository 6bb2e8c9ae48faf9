package com.brimenix.utils.views

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Typeface
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet
import com.brimenix.R

/**
 * Common Edit text with the same font styles as AppTextView (the AppTextView font attribute).
 */
class AppEditText : AppCompatEditText {

    /**
     * Built without attributes, so the default typeface stays.
     */
    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init(context, attrs)
    }

    constructor(context: Context, attrs: AttributeSet, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init(context, attrs)
    }

    private fun init(context: Context, attributeSet: AttributeSet) {
        val typeArray: TypedArray = context.obtainStyledAttributes(
            attributeSet,
            R.styleable.AppTextView
        )

        // A missing or unknown value falls back to regular.otf.
        val font: String = when (typeArray.getInteger(R.styleable.AppTextView_appFont, 1)) {
            0 -> "light.otf"
            1 -> "regular.otf"
            2 -> "bold.otf"
            3 -> "italic.ttf"
            else -> "regular.otf"
        }

        typeface = Typeface.createFromAsset(context.assets, font)

        typeArray.recycle()
    }
}
