/*
 * Reads nullable consent values from a loosely typed map with soft casts, and keeps a vendor id in
 * companion state that every call shares.
 */
package com.drabenex.xmediator.mediation.chartboost.entities

internal data class Consent(
    val doNotSell: Boolean?,
    val isChildDirected: Boolean?,
    val economicArea: String?
){
    companion object{
        // Taken from the first params that are parsed and kept afterwards
        internal var acVendorId: Int? = null

        fun createFrom(params: Map<String, Any?>): Consent {
            // The id stays null until some map parses to a number, so later calls keep retrying
            // until one does.
            if (acVendorId == null) {
                acVendorId = getVendorId(params)
            }
            return Consent(
                doNotSell = params["com_drabenex_xmediator_do_not_sell"] as? Boolean,
                isChildDirected = params["com_weldedor_xmediator_is_child_directed"] as? Boolean,
                economicArea = params["com_drabenex_xmediator_economic_area"]?.toString()
            )
        }

        /**
         * The value must be a String of digits; an Int stored under this key casts to null.
         */
        private fun getVendorId(params: Map<String, Any?>) =
            (params["ac_vendor_id"] as? String)?.toIntOrNull()
    }
}
