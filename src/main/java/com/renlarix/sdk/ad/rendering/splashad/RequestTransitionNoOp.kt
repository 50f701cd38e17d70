/*
 * Provides one shared callable whose invocation does nothing at all.
 */
package com.renlarix.sdk.ad.rendering.splashad

internal object RequestTransitionNoOp : () -> Unit {
    override fun invoke() {
        //No op
    }
}
