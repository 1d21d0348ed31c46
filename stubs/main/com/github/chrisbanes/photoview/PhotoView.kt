// Stand-in for PhotoView's zoomable ImageView (the library is not on Maven Central): a plain
// ImageView, so pictures show unzoomed.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet

import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs)
