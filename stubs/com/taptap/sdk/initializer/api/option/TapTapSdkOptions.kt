// Stands in for the platform SDK core's options name in the initializer package (outside code that can't be had).
package com.taptap.sdk.initializer.api.option

typealias TapTapSdkOptions = com.taptap.sdk.core.TapTapSdkOptions
