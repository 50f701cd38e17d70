/*
 * Invoking this callable makes the controller's web view visible and then detaches the given image
 * view from its parent, but only when that parent is a ViewGroup. Any Throwable thrown along the
 * way is caught and logged rather than passed to the caller.
 */
package com.renlarix.sdk.ad.rendering.splashad

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.renlarix.sdk.StabilityHelper
import com.renlarix.sdk.exception.ExceptionHandlingStrategy

internal class RequestTransitionRemoveImage(
    private val imageView: ImageView?,
    private val controller: SplashAdController
) : () -> Unit {
    override fun invoke() {
        val strategy = ExceptionHandlingStrategy.LogAndIgnore
        try {
            with(controller) {
                webView.visibility = View.VISIBLE
                // A null image view gives a null parent, so the removal step is skipped.
                val parent = imageView?.parent
                if (parent is ViewGroup) {
                    parent.removeView(imageView)
                }
            }
        } catch (e: Throwable) {
            when (strategy) {
                ExceptionHandlingStrategy.LogAndIgnore ->
                    StabilityHelper.logException("[Automatically caught]", e)
                ExceptionHandlingStrategy.Ignore -> {}
                else -> throw NoWhenBranchMatchedException()
            }
        }
    }
}
