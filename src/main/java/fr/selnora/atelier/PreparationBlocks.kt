/*
 * Keeps one block record per job id in a private preferences file, so that a job that failed with
 * an OlderCandidate error is skipped until its input or the target package's installation changes.
 * record stores the input digest, the target package's stamp and policy version 2. isBlocked
 * re-derives the digest and the stamp for a single job. all re-checks only the stamp for every
 * record. Both delete any record that no longer matches or predates policy 2. The stamp joins the
 * version code and the last update time, or is "absent" when the package is missing, so an
 * upgrade, a downgrade or a reinstall lifts the block.
 */
package fr.selnora.atelier

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Build
import org.json.JSONObject

object PreparationBlocks {
  private fun prefs(ctx: Context): SharedPreferences =
    ctx.getSharedPreferences("preparation-blocks-v1", Context.MODE_PRIVATE)
  private fun stamp(ctx: Context, pkg: String): String = try {
    val info = ctx.packageManager.getPackageInfo(pkg, 0)
    // longVersionCode exists only from API 28; older devices fall back to the int versionCode
    // widened to Long.
    val code = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
    "$code:${info.lastUpdateTime}"
  } catch (_: PackageManager.NameNotFoundException) { "absent" }
  private fun input(job: JSONObject): String = sha(
    (job.optString("result_object") + "|" + job.optJSONObject("recipe"))
      .toByteArray(Charsets.UTF_8)
  )
  fun unchanged(record: JSONObject, candidate: String, installed: String): Boolean =
    record.optString("input") == candidate && record.optString("installed_stamp") == installed
  fun isBlocked(ctx: Context, job: JSONObject): Boolean {
    val id = job.optString("id")
    // A job with no stored record, or with one that does not parse, is not blocked, and an
    // unparsable entry is left in storage.
    val raw = prefs(ctx).getString(id, null) ?: return false
    val record = runCatching { JSONObject(raw) }.getOrNull() ?: return false
    if (record.optInt("policy_version") >= 2 &&
        unchanged(record, input(job), stamp(ctx, record.optString("package")))
    ) return true
    // Reaching this line means the record is stale (older policy, changed input or changed
    // install), so it is removed.
    prefs(ctx).edit().remove(id).apply(); return false
  }
  fun record(ctx: Context, job: JSONObject, error: OlderCandidate) {
    val id = job.getString("id")
    val record = JSONObject()
      .put("job", id)
      .put("package", error.targetPackage)
      .put("source_package", job.optString("package"))
      .put("input", input(job))
      .put("installed_stamp", stamp(ctx, error.targetPackage))
      .put("message", error.message)
      .put("installed_version", error.installedVersion)
      .put("candidate_version", error.candidateVersion)
      .put("policy_version", 2)
      .put("installed_code", error.installedCode)
      .put("candidate_code", error.candidateCode)
      .put("created", System.currentTimeMillis())
    // commit writes synchronously, so the block is stored before the pending request is cleared
    // below.
    prefs(ctx).edit().putString(id, record.toString()).commit()
    // Only a pending request for this same job id is dropped; a request for another job stays.
    if (InstallationRequests.pending(ctx) == id) InstallationRequests.clear(ctx)
  }
  fun all(ctx: Context): List<JSONObject> {
    // Drops records from older policies or whose installed package has changed since.
    val result = prefs(ctx).all.values.mapNotNull {
      // A value that is not a String, or not valid JSON, fails inside runCatching and is skipped
      // rather than deleted.
      runCatching { JSONObject(it as String) }.getOrNull()
    }.filter {
      val valid = it.optInt("policy_version") >= 2 &&
        it.optString("installed_stamp") == stamp(ctx, it.optString("package"))
      if (!valid) prefs(ctx).edit().remove(it.optString("job")).apply()
      valid
    }.sortedByDescending { it.optLong("created") }
    return result
  }
  fun clear(ctx: Context, id: String) { prefs(ctx).edit().remove(id).apply() }
}
