/*
 * Finds the machine's coordinates by running a PowerShell script in a child process and turning
 * its one-line answer into a Result. current() runs on the IO dispatcher and returns early on
 * non-Windows platforms. Otherwise it starts the script, waits a bounded time, and classifies the
 * last printed line. Timeouts, exceptions and unparsable answers all end as NoFix.
 */
package club.sydelix.desktop

import club.sydelix.shared.Log
import com.sun.jna.Platform
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Desktop location for the Peers heat layer — best-effort, never required.
 *
 * On Windows it asks the `System.Device` `GeoCoordinateWatcher`, launched through
 * `powershell.exe`. Anywhere else it reports [Result.Unavailable]; when the call
 * fails or times out it reports [Result.NoFix].
 */
object DesktopLocation {

    sealed class Result {
        data class Found(val latitude: Double, val longitude: Double) : Result()
        object Denied : Result()
        object NoFix : Result()
        object Unavailable : Result()
    }

    suspend fun current(): Result = withContext(Dispatchers.IO) {
        if (!Platform.isWindows()) return@withContext Result.Unavailable
        try {
            // Error output is merged into the regular output, so a PowerShell error becomes the
            // last line and falls through to NoFix.
            val process = ProcessBuilder(
                "powershell.exe", "-NoProfile", "-NonInteractive",
                "-ExecutionPolicy", "Bypass", "-Command", SCRIPT,
            ).redirectErrorStream(true).start()

            // The script polls at most 80 times at 100 ms, about 8 s. The 15 s limit leaves room
            // for PowerShell startup. On expiry the process is killed and nothing is read.
            if (!process.waitFor(15, TimeUnit.SECONDS)) {
                process.destroyForcibly()
                return@withContext Result.NoFix
            }
            // The script's answer is its last non-blank line: "OK <lat> <lon>", "DENIED" or "NONE".
            val output = process.inputStream.bufferedReader().readText().trim().lines()
                .lastOrNull { it.isNotBlank() }?.trim().orEmpty()

            when {
                output.startsWith("OK ") -> {
                    // Example: "OK 51.5 -0.12" splits into ["OK", "51.5", "-0.12"]. A missing or
                    // non-numeric field yields NoFix instead of throwing.
                    val parts = output.split(" ")
                    val lat = parts.getOrNull(1)?.toDoubleOrNull()
                    val lon = parts.getOrNull(2)?.toDoubleOrNull()
                    if (lat != null && lon != null) Result.Found(lat, lon) else Result.NoFix
                }
                output == "DENIED" -> Result.Denied
                else -> {
                    Log.i("PeersHeat", "location: no fix ($output)")
                    Result.NoFix
                }
            }
        } catch (t: Throwable) {
            Log.w("PeersHeat", "location lookup failed: ${t.message}")
            Result.NoFix
        }
    }

    private const val SCRIPT = """
Add-Type -AssemblyName System.Device
${'$'}w = New-Object System.Device.Location.GeoCoordinateWatcher([System.Device.Location.GeoPositionAccuracy]::Default)
${'$'}w.Start()
${'$'}t = 0
while ((${'$'}w.Status -ne 'Ready') -and (${'$'}w.Permission -ne 'Denied') -and (${'$'}t -lt 80)) { Start-Sleep -Milliseconds 100; ${'$'}t++ }
if (${'$'}w.Permission -eq 'Denied') { 'DENIED' }
elseif ((${'$'}w.Status -eq 'Ready') -and (-not ${'$'}w.Position.Location.IsUnknown)) {
  ${'$'}l = ${'$'}w.Position.Location
  ${'$'}c = [System.Globalization.CultureInfo]::InvariantCulture
  'OK ' + ${'$'}l.Latitude.ToString(${'$'}c) + ' ' + ${'$'}l.Longitude.ToString(${'$'}c)
} else { 'NONE' }
${'$'}w.Stop()
"""
}
