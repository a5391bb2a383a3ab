/*
 * Declares the single PNG drawable and registers it under its short name, so the drawable lookup
 * map can find it.
 */
package club.sydelix.desktop.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This is the same path prefix that Res adds before reading bytes or building URIs.
 */
private const val MD: String = "composeResources/club.sydelix.desktop.resources/"

@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-505451998)
internal val Res.drawable.logo_pear_color: DrawableResource by lazy {
      DrawableResource(
  "drawable:logo_pear_color",
    setOf(
      ResourceItem(setOf(), "${MD}drawable/logo_pear_color.png", -1, -1),
    )
)
}

@InternalResourceApi
internal fun _collectMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the resource id without its "drawable:" part.
  map.put("logo_pear_color", Res.drawable.logo_pear_color)
}
