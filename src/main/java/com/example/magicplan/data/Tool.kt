/*
 * Lists the selectable tools, from freehand pens to rooms, doors and stairs.
 */
package com.example.magicplan.data

enum class Tool {
    PEN, BRUSH, PENCIL,
    ERASER, MOVE, SELECT,
    RECTANGLE, CIRCLE, LINE, POLYGON,
    SYMBOL, TEXT, WIRE,
    ROOM, WALL,
    DOOR, DOUBLE_DOOR, WINDOW,
    STAIRS,
    QUICK_ROOM
}
