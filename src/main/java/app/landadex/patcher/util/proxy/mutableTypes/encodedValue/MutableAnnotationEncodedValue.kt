/*
 * Wraps a dexlib2 annotation encoded value so that its type can be replaced and its elements can
 * be edited. The type is copied from the source when the wrapper is built. The elements are
 * converted only when first needed.
 */
package app.landadex.patcher.util.proxy.mutableTypes.encodedValue

import app.landadex.patcher.util.proxy.mutableTypes.MutableAnnotationElement
import app.landadex.patcher.util.proxy.mutableTypes.MutableAnnotationElement.Companion.toMutable

import com.android.tools.smali.dexlib2.base.value.BaseAnnotationEncodedValue
import com.android.tools.smali.dexlib2.iface.AnnotationElement
import com.android.tools.smali.dexlib2.iface.value.AnnotationEncodedValue

internal class MutableAnnotationEncodedValue(
    annotationEncodedValue: AnnotationEncodedValue
) : BaseAnnotationEncodedValue(), MutableEncodedValue {
    private var type = annotationEncodedValue.type

    override fun getType(): String = type

    fun setType(type: String) {
        this.type = type
    }

    /**
     * On the first call to getElements, each source element is converted with toMutable into a new
     * mutable set. Every later call returns that same set, so edits to it persist.
     */
    private val _elements: MutableSet<MutableAnnotationElement> by lazy {
        annotationEncodedValue.elements.mapTo(mutableSetOf()) { it.toMutable() }
    }

    override fun getElements(): Set<AnnotationElement> = _elements

    internal companion object {
        fun AnnotationEncodedValue.toMutable() = MutableAnnotationEncodedValue(this)
    }
}
