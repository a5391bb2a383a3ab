package club.sydelix.desktop

import club.sydelix.shared.Cameras

/**
 * A suspend function, so it can only be called from a coroutine.
 */
internal suspend fun listCameras(camera: Camera): List<String> = camera.names()

/** Camera names as reported by [Cameras]. */
suspend fun cameraNames(): List<String> = Cameras.names()
