package club.sydelix.desktop

/** Content of the "Today Happy Hour" sheet: the time [window], the [offer], the [title] and the
 * text shown before the window ([whenPrefix]). */
internal data class HappyHour(
    val window: String,
    val offer: String,
    val title: String = "Today Happy Hour",
    val whenPrefix: String = "between ",
)
