/*
 * One line of text with its own paint; isLabelToAValue reserves room for the next fragment when
 * wrapping.
 */
package com.app.revenda

import android.graphics.Paint

class TicketItemText(
    override var height: Double,
    override var width: Double,
    override var align: TicketItemAlign,
    var str: String,
    override var dropLine: Boolean,
    var paint: Paint,
    var isLabelToAValue: Boolean,
    val breakCharacter: String = " ") : TicketItem
