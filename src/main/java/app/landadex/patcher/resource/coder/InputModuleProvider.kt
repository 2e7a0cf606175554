/*
 * Turns the coder into a no-argument function that returns coder.inputModule().
 */
package app.landadex.patcher.resource.coder

import com.reandroid.apk.ApkModule

private class InputModuleProvider(private val coder: ArsclibResourceCoder) : () -> ApkModule {
    override fun invoke() = coder.inputModule()
}
