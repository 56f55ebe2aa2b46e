/*
 * A queued bitmap that build draws with its top-left corner at the layout cursor.
 */
package com.app.revenda

import android.graphics.Bitmap

class TicketItemImage(
    var image: Bitmap,
    override var height: Double,
    override var width: Double,
    override var align: TicketItemAlign,
    override var dropLine: Boolean) : TicketItem
