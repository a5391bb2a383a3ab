package club.sydelix.desktop

/**
 * Dev check for native capabilities: whether webrtc-java's natives load on this
 * OS, which cameras / microphones its device modules see, and that the MP3,
 * peer connection and camera capture paths run.
 *
 * With `PEERS_VIDEO=/path/to/clip.mp4` set, it also runs the Profile Video
 * pipeline (duration, poster, prepare) on that file, writing the poster to the
 * temp dir.
 */
fun main() {
    // Skipped entirely unless PEERS_VIDEO is set.
    System.getenv("PEERS_VIDEO")?.let { path ->
        val file = java.io.File(path)
        println("video ${file.name}: ${file.length() / 1024} KB, duration ${ProfileVideo.durationSeconds(file)} s")
        val poster = ProfileVideo.poster(file, 0.5)
        println("poster: ${poster?.let { "${it.width}x${it.height}" } ?: "FAILED"}")
        val prepared = ProfileVideo.prepare(file)
        prepared.first?.let {
            println("prepare: ok, video ${it.videoBase64.length / 1024} KB b64, cover ${it.coverBase64.length / 1024} KB b64")
        } ?: println("prepare: rejected: ${prepared.second}")
        // The poster file is written only when extraction succeeded.
        poster?.let { javax.imageio.ImageIO.write(it, "png", java.io.File(System.getProperty("java.io.tmpdir"), "peers-poster.png")) }
    }

    // Throwable rather than Exception is caught because native load failures surface as JVM
    // Errors.
    try {
        val cameras = dev.onvoid.webrtc.media.MediaDevices.getVideoCaptureDevices()
        println("cameras: ${cameras.joinToString { it.name }}")
        val mics = dev.onvoid.webrtc.media.MediaDevices.getAudioCaptureDevices()
        println("mics (webrtc): ${mics.joinToString { it.name }}")
    } catch (t: Throwable) {
        println("webrtc-java natives FAILED: $t")
    }

    // MP3 pipeline: 1 s of silence at 16 kHz -> LameEncoder -> tiny MP3.
    val fmt = javax.sound.sampled.AudioFormat(16000f, 16, 1, true, false)
    val enc = de.sciss.jump3r.lowlevel.LameEncoder(fmt, 32, 3, 5, false)
    // 16000 samples/s × 2 bytes × 1 channel = 32000 bytes, which is one second.
    val pcm = ByteArray(32000)
    val out = java.io.ByteArrayOutputStream()
    val buf = ByteArray(enc.mP3BufferSize)
    var off = 0
    while (off < pcm.size) {
        // Each call takes at most pcmBufferSize bytes, so the last chunk may be shorter.
        val n = minOf(enc.pcmBufferSize, pcm.size - off)
        out.write(buf, 0, enc.encodeBuffer(pcm, off, n, buf))
        off += n
    }
    // encodeFinish flushes the frames the encoder still holds. Without it the MP3 comes out short.
    out.write(buf, 0, enc.encodeFinish(buf))
    // At 32 kbit/s, one second is 32000 / 8 = 4000 bytes.
    println("mp3: 1 s of silence → ${out.size()} bytes (expect ~4 KB at 32 kbit/s)")

    // WebRTC peer connection creation.
    try {
        val adm = dev.onvoid.webrtc.media.audio.AudioDeviceModule()
        val factory = dev.onvoid.webrtc.PeerConnectionFactory(adm)
        val pc = factory.createPeerConnection(
            dev.onvoid.webrtc.RTCConfiguration(),
            object : dev.onvoid.webrtc.PeerConnectionObserver {
                override fun onIceCandidate(candidate: dev.onvoid.webrtc.RTCIceCandidate) {}
            },
        )
        // Teardown runs in reverse order of creation: the connection, then the factory, then the
        // audio device module.
        println("webrtc peer connection: created (state ${pc.connectionState}); closing")
        pc.close()
        factory.dispose()
        adm.dispose()
    } catch (t: Throwable) {
        println("webrtc peer connection FAILED: $t")
    }

    // Camera capture test: open, watch 3 s for frames, close.
    try {
        val camera = Camera()
        val opened = camera.start()
        var frames = 0
        // 20 polls × 150 ms = 3 s. A single non-null frame counts as success.
        repeat(20) {
            Thread.sleep(150)
            if (camera.latest != null) frames++
        }
        println(
            "camera capture (photo path): opened=$opened, " +
                "frames seen in 3 s: ${if (frames > 0) "yes (${camera.latest?.width}x${camera.latest?.height})" else "NO"}",
        )
        camera.stop()
    } catch (t: Throwable) {
        println("camera capture FAILED: $t")
    }

    // This reuses the 16 kHz, 16-bit mono format from the MP3 test.
    println(
        "javax.sound mic line available: " +
            javax.sound.sampled.AudioSystem.isLineSupported(
                javax.sound.sampled.DataLine.Info(javax.sound.sampled.TargetDataLine::class.java, fmt),
            ),
    )
}
