/*
 * A data class that pairs an id and a name with a map of parameters.
 */
package com.drabenex.xmediator.core.domain.initialization.entities

data class BidPartner(
    val id: String,
    val name: String,
    val params: Map<String, Any>
)
