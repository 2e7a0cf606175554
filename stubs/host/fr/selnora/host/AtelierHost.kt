/*
 * The start command's host: starts the program as a phone would (see README, "Start"). Robolectric
 * stands for the phone; AtelierPhone starts the server's stand-in and the launcher activity, then
 * each line of the requests file (system property "requests") goes to the app's test agent as adb
 * would send it, and its reply is printed. At the end a picture of the screen is written to the
 * path in "png". What the app starts (its services and activities, the system's installer) runs as on
 * the phone. YouTube's publisher offers its original 19.47.53 on the download site, which the phone
 * trusts; the server announces the companion engine and a newer Atelier, and GitHub a MicroG RE
 * release. A line with a "host" key goes to AtelierPhone.host. Surefire runs this class only when it
 * is named (-Dtest=AtelierHost).
 */
package fr.selnora.host

import fr.selnora.atelier.MicroGUpdates
import fr.selnora.atelier.testApk
import java.io.File
import javax.net.ssl.SSLContext
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp", shadows = [PhoneApkDataSource::class, PhoneDocumentsQuery::class])
// The browser engine's stand-in speaks TLS through the JDK, which Conscrypt in front would break.
@ConscryptMode(ConscryptMode.Mode.OFF)
class AtelierHost {
    @Test
    fun run() {
        val requests = System.getProperty("requests").orEmpty()
        val github = GitHubHost().start()
        AtelierPhone(pause = 600, runsStarts = true).use { phone ->
            SSLContext.setDefault(phone.server.tls)
            phone.server.publishOriginal("com.google.android.youtube", "youtube-19.47.53.apk", testApk("com.google.android.youtube", 1546779584, "19.47.53"))
            // The server offers the companion engine and a newer build of Atelier; GitHub, a MicroG RE release.
            phone.server.announce("engine", 1, "1.0", testApk(EngineCompanion.PACKAGE, 1, "1.0"))
            phone.server.announce("controller", 2, "1.1", testApk(phone.app.packageName, 2, "1.1"))
            github.publish("LandadexApp/MicroG-RE", "v0.3.1", "microg-re-v0.3.1.apk", testApk(phone.app.cacheDir, MicroGUpdates.PACKAGE, 31).readBytes())
            // A taller screen (start --height) shows the controls that a phone shows after a scroll.
            System.getProperty("height")?.takeIf { it.isNotEmpty() }?.let { RuntimeEnvironment.setQualifiers("+h${it}dp") }
            phone.start()
            println("Atelier démarré · serveur ${phone.server.url} · code d’association ${phone.server.pairingCode}")
            if (requests.isNotEmpty()) File(requests).readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }.forEach { line ->
                println("> $line")
                println("< ${JSONObject(line).let { json -> if (json.has("host")) phone.host(json) else phone.send(line) }}")
            }
            System.getProperty("png")?.takeIf { it.isNotEmpty() }?.let { phone.screenshot(File(it)); println("Écran : $it") }
        }
    }
}
