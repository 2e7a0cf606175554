/*
 * Wraps a dexlib2 array encoded value so that its entries become a mutable list of
 * MutableEncodedValue. The entries are converted on the first call to getValue, and that same list
 * is returned every time after.
 */
package app.landadex.patcher.util.proxy.mutableTypes.encodedValue

import app.landadex.patcher.util.proxy.mutableTypes.encodedValue.MutableEncodedValue.Companion.toMutable

import com.android.tools.smali.dexlib2.base.value.BaseArrayEncodedValue
import com.android.tools.smali.dexlib2.iface.value.ArrayEncodedValue
import com.android.tools.smali.dexlib2.iface.value.EncodedValue

internal class MutableArrayEncodedValue(
    arrayEncodedValue: ArrayEncodedValue
) : BaseArrayEncodedValue(), MutableEncodedValue {
    /**
     * mapTo keeps the source order, and each entry is converted with the generic
     * MutableEncodedValue.toMutable.
     */
    private val _value: MutableList<MutableEncodedValue> by lazy {
        arrayEncodedValue.value.mapTo(mutableListOf()) { it.toMutable() }
    }

    override fun getValue(): List<EncodedValue> = _value

    internal companion object {
        fun ArrayEncodedValue.toMutable() = MutableArrayEncodedValue(this)
    }
}
