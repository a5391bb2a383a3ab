package club.sydelix.desktop

/**
 * Returns whatever ProfileVideo.play returns for me and index i.
 */
private suspend fun playProfileVideo(me: String, i: Int) = ProfileVideo.play(me, i)
