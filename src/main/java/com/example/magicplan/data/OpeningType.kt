/*
 * Lists the kinds of door and window that an Opening can be.
 */
package com.example.magicplan.data

enum class OpeningType {
    DOOR, DOUBLE_DOOR, WINDOW, SLIDING_DOOR, FRENCH_DOOR
}
