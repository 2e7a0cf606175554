/*
 * The start command's host: starts the program as a phone would (see README, "Start"). Robolectric
 * stands for the phone; AtelierPhone starts the server's stand-in and the launcher activity, then
 * each line of the requests file (system property "requests") goes to the app's test agent as adb
 * would send it, and its reply is printed. At the end a picture of the screen is written to the
 * path in "png". Surefire runs this class only when it is named (-Dtest=AtelierHost).
 */
package fr.selnora.host

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AtelierHost {
    @Test
    fun run() {
        val requests = System.getProperty("requests").orEmpty()
        AtelierPhone(pause = 600).use { phone ->
            phone.start()
            println("Atelier démarré · serveur ${phone.server.url} · code d’association ${phone.server.pairingCode}")
            if (requests.isNotEmpty()) File(requests).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                println("< ${phone.send(line)}")
            }
            System.getProperty("png")?.takeIf { it.isNotEmpty() }?.let { phone.screenshot(File(it)); println("Écran : $it") }
        }
    }
}
