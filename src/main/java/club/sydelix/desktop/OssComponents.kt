package club.sydelix.desktop

/**
 * The open-source components Peers Desktop is built from or bundles.
 */
object OssComponents {

    private const val JB = "(c) JetBrains s.r.o. and contributors"

    /** The libraries compiled into the application itself. */
    val libraries: List<OssComponent> = listOf(
        OssComponent(
            name = "Compose Multiplatform for Desktop",
            version = "1.12.0",
            copyright = JB,
            license = OssLicense.APACHE2,
            source = "https://github.com/JetBrains/compose-multiplatform",
        ),
        OssComponent(
            name = "Skiko and Skia",
            version = "bundled with Compose 1.12.0",
            copyright = "Skiko $JB; Skia (c) 2011 Google Inc. All rights reserved.",
            license = OssLicense.BSD3,
            source = "https://github.com/JetBrains/skiko",
        ),
        OssComponent(
            name = "Material 3 for Compose Multiplatform",
            version = "1.9.0",
            copyright = "$JB; (c) The Android Open Source Project",
            license = OssLicense.APACHE2,
            source = "https://github.com/JetBrains/compose-multiplatform",
        ),
        OssComponent(
            name = "Material Icons Extended",
            version = "1.7.3",
            copyright = "(c) The Android Open Source Project",
            license = OssLicense.APACHE2,
            source = "https://github.com/JetBrains/compose-multiplatform",
        ),
        OssComponent(
            name = "Kotlin standard library",
            version = "2.4.20",
            copyright = "(c) 2010-2025 JetBrains s.r.o. and Kotlin Programming Language contributors",
            license = OssLicense.APACHE2,
            source = "https://github.com/JetBrains/kotlin",
        ),
        OssComponent(
            name = "kotlinx.coroutines (core, swing)",
            version = "1.11.0",
            copyright = "(c) 2016-2025 JetBrains s.r.o.",
            license = OssLicense.APACHE2,
            source = "https://github.com/Kotlin/kotlinx.coroutines",
        ),
        OssComponent(
            name = "OkHttp",
            version = "5.5.0",
            copyright = "(c) 2019 Square, Inc.",
            license = OssLicense.APACHE2,
            source = "https://github.com/square/okhttp",
        ),
        OssComponent(
            name = "Bouncy Castle (bcprov-jdk15to18)",
            version = "1.77",
            copyright = "(c) 2000-2024 The Legion of the Bouncy Castle Inc.",
            license = OssLicense.MIT,
            source = "https://www.bouncycastle.org",
        ),
        OssComponent(
            name = "JSON-java (org.json)",
            version = "20250517",
            copyright = "JSON.org contributors",
            license = OssLicense.PUBLIC_DOMAIN,
            source = "https://github.com/json-maintainer/JSON-java",
        ),
        OssComponent(
            name = "Java Native Access (JNA, jna-platform)",
            version = "5.19.1",
            copyright = "(c) 2007 Jordan Doe and JNA contributors (used under its Apache 2.0 option)",
            license = OssLicense.APACHE2,
            source = "https://github.com/java-native-access/jna",
        ),
        OssComponent(
            name = "webrtc-java",
            version = "0.18.0",
            copyright = "(c) 2019 Robin Roe",
            license = OssLicense.APACHE2,
            source = "https://github.com/rtc-maintainer/webrtc-java",
        ),
        OssComponent(
            name = "WebRTC (native libraries)",
            version = "bundled with webrtc-java 0.18.0",
            copyright = "(c) 2011, The WebRTC project authors. All rights reserved.",
            license = OssLicense.BSD3,
            source = "https://webrtc.org",
        ),
        OssComponent(
            name = "jump3r (LAME MP3 encoder, Java port)",
            version = "1.0.5",
            copyright = "(c) Casey Poe; LAME (c) 1999-2011 The LAME Project",
            license = OssLicense.LGPL21,
            source = "https://github.com/audio-maintainer/jump3r",
        ),
        OssComponent(
            name = "ZXing (core)",
            version = "3.5.4",
            copyright = "(c) 2008 ZXing authors",
            license = OssLicense.APACHE2,
            source = "https://github.com/zxing/zxing",
        ),
        OssComponent(
            name = "JCodec (jcodec, jcodec-javase)",
            version = "0.2.5",
            copyright = "(c) 2010-2020 JCodec project",
            license = OssLicense.BSD2,
            source = "https://github.com/jcodec/jcodec",
        ),
    )

    /** The bundled Java runtime. */
    val runtime: List<OssComponent> = listOf(
        OssComponent(
            name = "OpenJDK Runtime (Eclipse Temurin)",
            version = "21 (bundled)",
            copyright = "(c) Oracle and/or its affiliates and OpenJDK contributors; " +
                "Temurin builds by the Eclipse Adoptium project",
            license = OssLicense.GPL2_CPE,
            source = "https://adoptium.net",
        ),
    )
}
