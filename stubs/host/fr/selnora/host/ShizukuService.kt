/*
 * Stand-in for the Shizuku service, the privileged shell (uid 2000 when started through ADB) that
 * Shizuku's manager runs on a phone. It answers the Shizuku API's binder calls: version, uid,
 * the app's permission (granted or refused on request, as the user would in the manager's
 * dialog), and the attach handshake; `start` hands its binder to the app as the manager does,
 * `stop` is the service dying. It runs no shell command and forwards no system call.
 */
package fr.selnora.host

import android.content.Context
import android.os.Bundle
import android.os.IBinder
import moe.shizuku.server.IRemoteProcess
import moe.shizuku.server.IShizukuApplication
import moe.shizuku.server.IShizukuService
import moe.shizuku.server.IShizukuServiceConnection
import rikka.shizuku.Shizuku
import rikka.shizuku.ShizukuApiConstants

class ShizukuService(private val uid: Int = 2000, private val version: Int = 13) : IShizukuService.Stub() {
    /** The answer of the permission dialog. */
    var allow = true
    var granted = false
        private set
    private var application: IShizukuApplication? = null

    fun start(ctx: Context): ShizukuService = also { Shizuku.onBinderReceived(this, ctx.packageName) }

    fun stop(ctx: Context) = Shizuku.onBinderReceived(null, ctx.packageName)

    override fun getVersion() = version
    override fun getUid() = uid
    override fun checkPermission(permission: String?) = -1
    override fun checkSelfPermission() = granted
    override fun shouldShowRequestPermissionRationale() = false

    override fun requestPermission(requestCode: Int) {
        granted = allow
        application?.dispatchRequestPermissionResult(requestCode, Bundle().apply {
            putBoolean(ShizukuApiConstants.REQUEST_PERMISSION_REPLY_ALLOWED, allow)
        })
    }

    override fun attachApplication(app: IShizukuApplication, args: Bundle?) {
        application = app
        app.bindApplication(Bundle().apply {
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_UID, uid)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_VERSION, version)
            putInt(ShizukuApiConstants.BIND_APPLICATION_SERVER_PATCH_VERSION, 0)
            putString(ShizukuApiConstants.BIND_APPLICATION_SERVER_SECONTEXT, if (uid == 0) "u:r:su:s0" else "u:r:shell:s0")
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_PERMISSION_GRANTED, granted)
            putBoolean(ShizukuApiConstants.BIND_APPLICATION_SHOULD_SHOW_REQUEST_PERMISSION_RATIONALE, false)
        })
    }

    override fun getSELinuxContext(): String = if (uid == 0) "u:r:su:s0" else "u:r:shell:s0"
    override fun newProcess(cmd: Array<out String>?, env: Array<out String>?, dir: String?): IRemoteProcess = throw UnsupportedOperationException("Pas de shell ici")
    override fun getSystemProperty(name: String?, defaultValue: String?) = defaultValue
    override fun setSystemProperty(name: String?, value: String?) {}
    override fun addUserService(conn: IShizukuServiceConnection?, args: Bundle?) = -1
    override fun removeUserService(conn: IShizukuServiceConnection?, args: Bundle?) = -1
    override fun exit() {}
    override fun attachUserService(binder: IBinder?, options: Bundle?) {}
    override fun dispatchPackageChanged(intent: android.content.Intent?) {}
    override fun isHidden(uid: Int) = false
    override fun dispatchPermissionConfirmationResult(requestUid: Int, requestPid: Int, requestCode: Int, data: Bundle?) {}
    override fun getFlagsForUid(uid: Int, mask: Int) = 0
    override fun updateFlagsForUid(uid: Int, mask: Int, value: Int) {}
}
