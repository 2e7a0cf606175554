package app.landadex.patcher.resource

import com.reandroid.json.JSONItem
import java.io.File

/**
 * Writes [json] to this file, indented, creating the parent directories.
 */
fun File.writeJson(json: JSONItem) {
    parentFile?.mkdirs()
    json.write(this, 4)
}
