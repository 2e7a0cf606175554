/*
 * Copies an annotation element into one whose name and value can be replaced. Its value becomes a
 * MutableEncodedValue, so the value itself can also be edited in place.
 */
package app.landadex.patcher.util.proxy.mutableTypes

import app.landadex.patcher.util.proxy.mutableTypes.encodedValue.MutableEncodedValue
import app.landadex.patcher.util.proxy.mutableTypes.encodedValue.MutableEncodedValue.Companion.toMutable

import com.android.tools.smali.dexlib2.base.BaseAnnotationElement
import com.android.tools.smali.dexlib2.iface.AnnotationElement
import com.android.tools.smali.dexlib2.iface.value.EncodedValue

internal class MutableAnnotationElement(annotationElement: AnnotationElement) : BaseAnnotationElement() {
    private var name = annotationElement.name

    /**
     * toMutable builds the value's copy here, once, and throws IllegalArgumentException for a
     * value type it does not handle.
     */
    private var value = annotationElement.value.toMutable()

    override fun getName(): String = name

    fun setName(name: String) {
        this.name = name
    }

    override fun getValue(): EncodedValue = value

    fun setValue(value: MutableEncodedValue) {
        this.value = value
    }

    internal companion object {
        fun AnnotationElement.toMutable() = MutableAnnotationElement(this)
    }
}
