// Stands in for the platform SDK core's region type (outside code that can't be had).
package com.taptap.sdk.initializer.api.model

enum class RegionType { CN, GLOBAL }
