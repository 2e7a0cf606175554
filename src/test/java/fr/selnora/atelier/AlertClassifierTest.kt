/*
 * Tests `AlertClassifier`. `quickFix` turns a job's reason, with an optional stage, into at most
 * one repair action. `classify` sorts a report into a family, a type and a list of actions.
 */
package fr.selnora.atelier

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class AlertClassifierTest {
    @Test
    fun quickFixOffersTheRepairThatAJobReasonCalls() {
        // A reason code at the start of the text picks the fix, whatever follows it.
        assertEquals("publisher_installed", AlertClassifier.quickFix("publisher_reference_missing: com.reddit.frontpage")?.id)
        // `AlertAction` is compared by both its id and its label.
        assertEquals(AlertAction("originals", "Chercher l’APK d’origine"), AlertClassifier.quickFix("awaiting_original 19.20.34"))
        assertEquals("originals", AlertClassifier.quickFix("Aucun original disponible pour cette version")?.id)
        assertEquals("sources", AlertClassifier.quickFix("La source GitHub est indisponible")?.id)
        // The "install" stage leads to the activity fix even when the text is generic.
        assertEquals("activity", AlertClassifier.quickFix("Refusé", "install")?.id)
        // Only retry, open or ignore: no quick fix.
        assertNull(AlertClassifier.quickFix("No space left on device"))
        assertNull(AlertClassifier.quickFix("Erreur", "signing"))
        // A blank reason gives no fix.
        assertNull(AlertClassifier.quickFix(" "))
    }

    @Test
    fun classifyPutsEachReportInItsFamily() {
        fun item(body: JSONObject) = JSONObject().put("body", body)
        // The local stage wins over the body's, and a specific keyword over a stage.
        val install = AlertClassifier.classify(item(JSONObject().put("stage", "patching"))
            .put("local", JSONObject().put("stage", "Installation").put("error", "Installation Android refusée : 3")))
        assertEquals(AlertFamily.PHONE to "Installation", install.family to install.type)
        val full = AlertClassifier.classify(item(JSONObject().put("stage", "signing").put("error", "Plus d’espace")))
        // An "espace" message gives the disk-space type even at the signing stage.
        assertEquals(AlertFamily.SERVER to "Espace disque", full.family to full.type)
        // The server's report body is read before the incident's own body.
        val vps = AlertClassifier.classify(item(JSONObject().put("origin", "phone"))
            .put("report", JSONObject().put("body", JSONObject().put("origin", "vps"))))
        // An origin of "vps" in the server report puts the alert in the server family, with only
        // retry and open.
        assertEquals(AlertFamily.SERVER to listOf("retry", "open"), vps.family to vps.actions.map { it.id })
        val phone = AlertClassifier.classify(item(JSONObject().put("origin", "phone")))
        assertEquals(AlertFamily.PHONE, phone.family)
        // An engine component gives the app family, with open and ignore.
        val engine = AlertClassifier.classify(item(JSONObject().put("component", "engine").put("message", "NullPointerException")))
        assertEquals(Triple(AlertFamily.APP, "Moteur local", listOf("open", "ignore")), Triple(engine.family, engine.type, engine.actions.map { it.id }))
        // An empty item still gets the default type "Application".
        assertEquals("Application", AlertClassifier.classify(JSONObject()).type)
    }
}
