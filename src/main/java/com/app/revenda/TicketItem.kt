/*
 * Holds the size and layout data that build reads for every fragment.
 */
package com.app.revenda

interface TicketItem {
    var height: Double
    var width: Double
    var dropLine: Boolean
    var align: TicketItemAlign
}
