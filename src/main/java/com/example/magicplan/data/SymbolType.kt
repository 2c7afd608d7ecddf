/*
 * Lists the electrical and safety symbols that can be placed on a plan, each with a display label
 * and a short glyph string in icon. Entries are grouped under the header comments. That grouping
 * is also their declaration order, so values() and ordinal follow it and move if entries are
 * reordered.
 */
package com.example.magicplan.data

/**
 * Icons are not unique across entries. Some icons hold two characters, and some hold an emoji that
 * takes two UTF-16 chars, so icon.length is not always 1.
 */
enum class SymbolType(val label: String, val icon: String) {
    // ── Lighting ────────────────────────────────────────────────────────────
    CEILING_LIGHT("Ceiling Light",  "◉"),
    WALL_LIGHT("Wall Light",        "◐"),
    TUBE_LIGHT("Tube Light",        "▬"),
    LED_PANEL("LED Panel",          "◻"),
    SPOT_LIGHT("Spot Light",        "◎"),
    CHANDELIER("Chandelier",        "❋"),
    WALL_LAMP("Wall Lamp",          "◑"),
    DOWN_LIGHT("Down Light",        "●"),
    UP_LIGHT("Up Light",            "○"),
    TRACK_LIGHT("Track Light",      "═○"),
    EMERGENCY_LIGHT("Emergency",    "⊕"),
    NIGHT_LAMP("Night Lamp",        "◯"),
    // ── Fans ────────────────────────────────────────────────────────────────
    CEILING_FAN("Ceiling Fan",      "✕"),
    EXHAUST_FAN("Exhaust Fan",      "⊗"),
    WALL_FAN("Wall Fan",            "✖"),
    // ── Switches ────────────────────────────────────────────────────────────
    SWITCH_1WAY("1-Way Switch",     "J"),
    SWITCH_2WAY("2-Way Switch",     "JJ"),
    SWITCH_DIMMER("Dimmer",         "◔"),
    SWITCH_BELL("Bell Push",        "⊙"),
    SWITCH_SENSOR("Sensor",         "◇"),
    SWITCH_TOUCH("Touch Panel",     "▣"),
    BED_SWITCH("Bed Switch",        "⌂"),
    // ── Power Points ────────────────────────────────────────────────────────
    SOCKET_2PIN("2-Pin Socket",     "⊚"),
    SOCKET_3PIN("3-Pin Socket",     "⊛"),
    SOCKET_5A("5A Socket",          "⑤"),
    SOCKET_15A("15A Socket",        "⑮"),
    SOCKET_USB("USB Socket",        "⊞"),
    SOCKET_COMBO("Combo Socket",    "⊠"),
    AC_POINT("AC Point",            "❄"),
    GEYSER_POINT("Geyser",          "♨"),
    MOTOR_POINT("Motor",            "Ⓜ"),
    COOLER_POINT("Cooler",          "≋"),
    // ── Low Current ─────────────────────────────────────────────────────────
    TV_OUTLET("TV Point",           "▦"),
    TELEPHONE("Telephone",          "☎"),
    DATA_OUTLET("Data/LAN",         "⌘"),
    /**
     * Shares "◉" with CEILING_LIGHT, so a lookup by icon cannot tell these two apart.
     */
    CCTV_POINT("CCTV",              "◉"),
    WIFI_AP("WiFi AP",              "📶"),
    INTERCOM("Intercom",            "☏"),
    BELL("Door Bell",               "🔔"),
    // ── Panels & Protection ─────────────────────────────────────────────────
    MCB_SP("MCB SP",                "▮"),
    MCB_DP("MCB DP",                "▯"),
    DB_BOX("DB Box",                "▤"),
    MAIN_SWITCH("Main SW",          "◫"),
    METER("Meter",                  "Ⓔ"),
    EARTHING("Earth",               "⏚"),
    /**
     * Shares "⊕" with EMERGENCY_LIGHT. Labels, unlike icons, are all distinct in this list, as are
     * the enum names.
     */
    JUNCTION("Junction",            "⊕"),
    // ── Fire & Safety ───────────────────────────────────────────────────────
    SMOKE_DETECTOR("Smoke Det.",    "☁"),
    FIRE_ALARM("Fire Alarm",        "⚠"),
    SPRINKLER("Sprinkler",          "💧")
}
