// Stands in for the platform SDK core's kit settings (outside code that can't be had).
package com.taptap.sdk.kit.internal

object TapTapKit {

    @Volatile
    private var rnd = false

    fun setRND(rnd: Boolean) {
        this.rnd = rnd
    }

    fun isRND(): Boolean = rnd
}
