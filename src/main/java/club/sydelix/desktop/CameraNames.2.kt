package club.sydelix.desktop

import club.sydelix.shared.Cameras

/** Camera names as reported by [Cameras]. */
suspend fun cameraNames(): List<String> = Cameras.names()
