package app.landadex.patcher

import com.reandroid.apk.ApkModule
import com.reandroid.archive.ByteInputSource
import com.reandroid.arsc.chunk.TableBlock
import com.reandroid.arsc.chunk.xml.AndroidManifestBlock
import com.reandroid.arsc.chunk.xml.ResXmlDocument
import java.io.File

/**
 * Writes a small APK made with ARSCLib: package com.example, a string in two configurations, a
 * binary XML layout stored under an obfuscated archive name, a native library and an asset.
 */
fun writeTestApk(file: File): File {
    val table = TableBlock()
    val pkg = table.newPackage(0x7f, "com.example")
    val label = pkg.getOrCreate("", "string", "app_name").apply { setValueAsString("\"Don\\'t\"") }
    pkg.getOrCreate("-fr", "string", "app_name").setValueAsString("Salut")
    pkg.getOrCreate("", "layout", "main").setValueAsString("res/a.xml")
    val layout = ResXmlDocument().apply {
        packageBlock = pkg
        newElement("LinearLayout").newElement("TextView")
        refreshFull()
    }
    val manifest = AndroidManifestBlock().apply {
        packageName = "com.example"
        setVersionCode(1)
        setMinSdkVersion(26)
        setApplicationLabel(label.resourceId)
        refreshFull()
    }
    ApkModule().apply {
        setTableBlock(table)
        setManifest(manifest)
        add(ByteInputSource(layout.bytes, "res/a.xml"))
        add(ByteInputSource(byteArrayOf(0x7f, 'E'.code.toByte()), "lib/arm64-v8a/libx.so"))
        add(ByteInputSource("hi".toByteArray(), "assets/hello.txt"))
        writeApk(file)
        close()
    }
    return file
}
