/*
 * Throttles repeated preparation failures per job id in its own preferences file. failed stores
 * the job fingerprint, a runtime string, a manual-request tag, whether the failure needs a manual
 * retry, and a retry time. The runtime string combines the update time and version name of this
 * app and of its ".engine" package with Vault's certificate. blocked recomputes the fingerprint
 * and the runtime, asks blocks, and removes the record when either value differs. Editing the
 * recipe or result object, or updating either package, therefore lifts a block at once. An expired
 * cooldown alone leaves the record stored.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject
import java.io.IOException

object PreparationRetryGate {
  /**
   * 15 × 60,000 ms = 900,000 ms, a fifteen-minute cooldown.
   */
  private const val delay = 15L * 60_000L
  private fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("preparation-retry-v1", Context.MODE_PRIVATE)

  private fun fingerprint(job: JSONObject): String = sha(
    (job.optString("result_object") + "|" + (job.optJSONObject("recipe")?.toString() ?: "{}"))
      .toByteArray(Charsets.UTF_8)
  )
  private fun runtime(ctx: Context): String {
    fun stamp(context: Context, packageName: String): String = runCatching {
      val info = context.packageManager.getPackageInfo(packageName, 0)
      "${info.lastUpdateTime}:${info.versionName}"
    }.getOrDefault("absent")
    return "${stamp(ctx, ctx.packageName)}|" +
      "${stamp(ctx, "${ctx.packageName}.engine")}|${Vault(ctx).certificate()}"
  }

  // Blocks while input and runtime are unchanged and the failure needs a manual retry or is still cooling down.
  internal fun blocks(
    record: JSONObject,
    input: String,
    runtime: String,
    time: Long,
    manualRequest: String = ""
  ): Boolean = record.optString("input") == input &&
    record.optString("runtime") == runtime &&
    (manualRequest.isBlank() || record.optString("manual_request") == manualRequest) &&
    (record.optBoolean("manual_required") || time < record.optLong("retry_after"))

  /**
   * A blank manualRequest ignores the stored tag. A non-blank one that differs from it (record
   * "a", call "b") passes, and the record is kept.
   */
  fun blocked(ctx: Context, job: JSONObject, manualRequest: String = ""): Boolean {
    val id = job.optString("id")
    val raw = prefs(ctx).getString(id, null) ?: return false
    val value = runCatching { JSONObject(raw) }.getOrNull() ?: return false
    if (blocks(value, fingerprint(job), runtime(ctx), System.currentTimeMillis(), manualRequest)) return true
    if (value.optString("input") != fingerprint(job) || value.optString("runtime") != runtime(ctx)) clear(ctx, id)
    return false
  }

  fun failed(ctx: Context, job: JSONObject, error: Exception, manualRequest: String = "") {
    // Only I/O failures anywhere in the cause chain are retried automatically.
    val needsManual = generateSequence<Throwable>(error) { it.cause }.none { it is IOException }
    val value = JSONObject()
      .put("input", fingerprint(job))
      .put("runtime", runtime(ctx))
      .put("manual_request", manualRequest)
      .put("manual_required", needsManual)
      .put("retry_after", System.currentTimeMillis() + delay)
    prefs(ctx).edit().putString(job.getString("id"), value.toString()).commit()
  }

  fun clear(ctx: Context, id: String) { prefs(ctx).edit().remove(id).commit() }
}
