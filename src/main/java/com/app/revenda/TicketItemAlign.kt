/*
 * Horizontal placement choices that build applies to each fragment.
 */
package com.app.revenda

enum class TicketItemAlign {
    Left,
    Center,
    Right
}
