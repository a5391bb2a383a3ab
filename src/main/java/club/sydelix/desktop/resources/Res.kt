/*
 * Resolves resource paths under one fixed prefix, either to their bytes or to a URI. It also holds
 * the empty namespace objects that resource properties extend.
 */
package club.sydelix.desktop.resources

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

@OptIn(InternalResourceApi::class)
public object Res {
  /**
   * The path is added to the prefix as it is, so pass it relative, such as
   * "drawable/logo_pear_color.png".
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/club.sydelix.desktop.resources/" + path)

  public fun getUri(path: String): String =
    getResourceUri("composeResources/club.sydelix.desktop.resources/" + path)

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
