/*
 * Turns an alert JSON into an AlertInfo (family, two texts, explanation, actions) by matching
 * keywords in a lowercased blob of its message fields, then falling back on the stage and origin
 * fields. Rules run in a fixed order and the first match returns, so an earlier rule shadows every
 * later one whose keywords also appear. quickFix wraps a bare message and stage in the same "body"
 * shape that classify reads and keeps only a targeted repair action.
 */
package fr.selnora.atelier

import java.util.Locale
import org.json.JSONObject

/**
 * Classification locale des alertes par mots-clés.
 */
internal object AlertClassifier {

    /**
     * Première action de réparation utile d'un message seul (sans rapport
     * serveur attaché).
     */
    fun quickFix(message: String, stage: String = ""): AlertAction? {
        // A blank message returns null without classifying.
        if (message.isBlank()) return null
        // With no "report" key, text() and classify() read this "body", so stage here also drives
        // the stage rules for signing, installing, downloading and patching.
        val item = JSONObject().put(
            "body",
            JSONObject().put("message", message).put("stage", stage)
        )
        // Generic actions are excluded, so only a targeted repair counts; e.g. "no space left"
        // matches the storage rule whose only action is retry, so the result is null.
        return classify(item).actions.firstOrNull { it.id !in listOf("open", "ignore", "retry") }
    }

    /**
     * Prefers report.body over the top-level body, joins the fields in this order with spaces and
     * lowercases with Locale.ROOT so every keyword test is case-insensitive whatever the device
     * locale.
     */
    private fun text(item: JSONObject): String {
        val report = item.optJSONObject("report")
        val body = report?.optJSONObject("body") ?: item.optJSONObject("body")
        return listOf(
            body?.optJSONObject("analysis")?.optString("summary"),
            item.optJSONObject("local")?.optString("error"),
            body?.optString("error"),
            body?.optString("message"),
            body?.optString("reason_code"),
            item.optString("message")
        ).filterNotNull().joinToString(" ").lowercase(Locale.ROOT)
    }

    fun classify(item: JSONObject): AlertInfo {
        val report = item.optJSONObject("report")
        val body = report?.optJSONObject("body") ?: item.optJSONObject("body")
        val origin = body?.optString("origin").orEmpty()
        val local = item.optJSONObject("local")
        // A non-blank local stage wins over body.stage; the result is lowercased for the contains
        // checks below.
        val stage = (local?.optString("stage")?.takeIf { it.isNotBlank() }
            ?: body?.optString("stage").orEmpty()).lowercase(Locale.ROOT)
        val t = text(item)
        // Shared actions reused by several rules below.
        val retry = AlertAction("retry", "Relancer la préparation")
        val originals = AlertAction("originals", "Chercher l’APK d’origine")

        // Reference-missing is tested before publisher mismatch, so a text carrying both keywords
        // is reported as an unknown publisher signature.
        if ("publisher_reference_missing" in t || "certificat éditeur de référence" in t ||
            "certificat de référence" in t) {
            return AlertInfo(
                AlertFamily.ORIGINALS,
                "Signature de l’éditeur inconnue",
                "Signature officielle inconnue",
                "Pour vérifier qu’un APK est bien l’original (et pas une copie modifiée), Atelier " +
                    "compare sa signature avec celle de l’éditeur. Le serveur ne connaît pas encore " +
                    "cette signature, donc il refuse les fichiers téléchargés. Vos patchs ne sont pas en cause.",
                listOf(AlertAction("publisher_installed", "Utiliser l’app installée comme référence"), originals)
            )
        }
        if ("publisher_mismatch" in t || "certificat différent" in t || "certificat éditeur inattendu" in t) {
            return AlertInfo(
                AlertFamily.ORIGINALS,
                "Fichier non officiel refusé",
                "APK refusé : pas l’original",
                "Le fichier téléchargé n’est pas signé par l’éditeur officiel. Il a été écarté par " +
                    "sécurité. Prenez une autre source ou une autre variante.",
                listOf(originals)
            )
        }
        if ("build_variant_missing" in t || "numéro de build" in t) {
            return AlertInfo(
                AlertFamily.ORIGINALS,
                "Build introuvable",
                "Le bon build de l’application manque",
                "Les patchs demandent un numéro de build précis, et seul un autre build de la même " +
                    "version a été trouvé. Il faut récupérer exactement ce build.",
                listOf(originals)
            )
        }
        // The bare "architecture" keyword also covers "architectures", so any text mentioning it
        // ends here unless an earlier rule matched.
        if ("device_variant_missing" in t || "architectures" in t || "architecture" in t) {
            return AlertInfo(
                AlertFamily.ORIGINALS,
                "Variante pour ce téléphone",
                "Pas de version pour ce téléphone",
                "Des APK existent, mais pas pour l’architecture ou la version d’Android de ce " +
                    "téléphone. Récupérez la variante indiquée dans Originaux.",
                listOf(originals)
            )
        }
        if ("format_variant_missing" in t || "apk simple" in t || "dictation" in t || "dictée" in t) {
            return AlertInfo(
                AlertFamily.ORIGINALS,
                "Format d’APK",
                "Mauvais format d’APK",
                "Les patchs choisis demandent un autre format (APK simple ou bundle complet avec " +
                    "ses modules). Récupérez le format demandé.",
                listOf(originals)
            )
        }
        // && binds tighter than ||: this reads awaiting_original, or "original" together with
        // disponible/trouv/captcha, or provider_ or fournisseur; e.g. "original introuvable"
        // matches through "trouv".
        if ("awaiting_original" in t || "original" in t && ("disponible" in t || "trouv" in t || "captcha" in t) ||
            "provider_" in t || "fournisseur" in t) {
            return AlertInfo(
                AlertFamily.ORIGINALS,
                "Téléchargement bloqué",
                "Le serveur n’a pas pu télécharger l’APK",
                "Le site miroir a bloqué le serveur (captcha ou indisponibilité). Téléchargez-le " +
                    "depuis le téléphone : il sera importé tout seul.",
                listOf(originals)
            )
        }
        // The bare "source" keyword only counts alongside an unavailable or disabled stem, since
        // the word alone is too common.
        if ("source_unavailable" in t || "source_disabled" in t || "selection_review" in t ||
            ("source" in t && ("indisponible" in t || "désactiv" in t))) {
            return AlertInfo(
                AlertFamily.SOURCES,
                "Source",
                "Source de patchs indisponible",
                "Une source utilisée par cette application est désactivée, archivée ou injoignable, " +
                    "ou ses patchs ont été renommés.",
                listOf(
                    AlertAction("sources", "Ouvrir les sources"),
                    AlertAction("configure", "Revoir les patchs")
                )
            )
        }
        // All keyword rules run before the stage rules, so a text containing "espace" lands here
        // as SERVER even when the stage is install.
        if ("storage_reserve" in t || "no space" in t || "espace" in t) {
            return AlertInfo(
                AlertFamily.SERVER,
                "Espace disque",
                "Serveur plein",
                "Le VPS manque d’espace pour préparer l’application. La préparation reprendra quand " +
                    "de la place sera libérée.",
                listOf(retry)
            )
        }
        // From here on the stage decides, checked as sign, then install, then download; a stage
        // such as "sign_install" is therefore treated as a signing failure.
        if (stage.contains("sign")) {
            return AlertInfo(
                AlertFamily.PHONE,
                "Signature",
                "Signature impossible sur le téléphone",
                "L’APK préparé n’a pas pu être signé avec votre clé. Relancez ; si cela recommence, " +
                    "ouvrez le rapport.",
                listOf(retry, AlertAction("open", "Voir le rapport"))
            )
        }
        if (stage.contains("install")) {
            return AlertInfo(
                AlertFamily.PHONE,
                "Installation",
                "Installation non terminée",
                "Android a refusé ou interrompu l’installation (conflit de signature, espace, " +
                    "confirmation annulée). L’APK préparé est conservé.",
                listOf(
                    AlertAction("activity", "Réinstaller depuis Activité"),
                    AlertAction("open", "Voir le rapport")
                )
            )
        }
        // Both the French stem and the English word are accepted for the download stage.
        if (stage.contains("télécharg") || stage.contains("download")) {
            return AlertInfo(
                AlertFamily.PHONE,
                "Téléchargement",
                "Téléchargement interrompu",
                "Le téléphone n’a pas pu récupérer l’APK préparé (réseau). Il reprendra " +
                    "automatiquement ; vous pouvez relancer.",
                listOf(retry)
            )
        }
        // Matches a server origin, a patch stage, or text holding both "patch" and "échec" (again
        // && before ||).
        if (origin == "vps" || stage.contains("patch") || "patch" in t && "échec" in t) {
            return AlertInfo(
                AlertFamily.SERVER,
                "Patchage",
                "Un patch a échoué",
                "Un patch n’a pas pu s’appliquer à cette version. Le diagnostic approfondi teste " +
                    "sans le patch suspect, sans changer vos choix.",
                listOf(retry, AlertAction("open", "Diagnostic"))
            )
        }
        // A phone origin that matched nothing more specific gets a generic report with only the
        // open action.
        if (origin == "phone") {
            return AlertInfo(
                AlertFamily.PHONE,
                "Téléphone",
                "Erreur sur le téléphone",
                "Une étape locale a échoué. Ouvrez le rapport pour le détail.",
                listOf(AlertAction("open", "Voir le rapport"))
            )
        }
        // Fallback for everything else; the second text depends on whether body.component equals
        // "engine", and this is the only result offering the ignore action.
        return AlertInfo(
            AlertFamily.APP,
            if (body?.optString("component") == "engine") "Moteur local" else "Application",
            "Erreur interne d’Atelier Patch",
            "Une erreur de l’application a été enregistrée. Elle n’empêche généralement pas les " +
                "mises à jour ; vous pouvez la masquer.",
            listOf(AlertAction("open", "Voir le rapport"), AlertAction("ignore", "Masquer"))
        )
    }
}
