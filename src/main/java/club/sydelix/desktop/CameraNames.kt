package club.sydelix.desktop

/**
 * A suspend function, so it can only be called from a coroutine.
 */
internal suspend fun listCameras(camera: Camera): List<String> = camera.names()
