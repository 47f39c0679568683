package com.taptap.payment.checkout.page.base

import androidx.appcompat.app.AppCompatActivity

/**
 * Sets the given layout as the content view in onCreate.
 */
open class BaseActivity(layoutId: Int) : AppCompatActivity(layoutId)
