/*
 * Declares the enum type AdType in the waterfall request package.
 */
package com.drabenex.xmediator.core.domain.waterfall.entities.request

enum class AdType
