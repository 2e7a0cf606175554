/*
 * Extends the library's module decoder so that any input entry the coder does not stage is marked
 * decoded before the base root-file extraction runs.
 */
package app.landadex.patcher.resource.coder

import com.reandroid.apk.ApkModule
import com.reandroid.apk.ApkModuleXmlDecoder
import java.io.File

class RootFilesXmlDecoder(private val apkModule: ApkModule, private val coder: ArsclibResourceCoder) : ApkModuleXmlDecoder(apkModule) {
    override fun extractRootFiles(mainDirectory: File) {
        var count = 0
        apkModule.inputSources.forEach { inputSource ->
            if (!coder.stagesRootEntry(inputSource.alias)) {
                addDecodedPath(inputSource.alias)
                count++
            }
        }
        // The count covers every entry the coder declined to stage, and nothing is logged when it
        // is zero.
        if (count != 0) coder.logger.info("Leaving $count native library files in the input APK")
        super.extractRootFiles(mainDirectory)
    }
}
