package club.sydelix.desktop

/** A top-level destination. */
enum class Screen { FRIENDS, HISTORY, MAP, SETTINGS }
