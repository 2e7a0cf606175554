/*
 * Gives each dexlib2 encoded value type a counterpart whose value can be replaced. Each class
 * reads the value out of an existing encoded value when it is constructed, and its setValue
 * replaces that copy without touching the source. The dexlib2 Base class each one extends supplies
 * the value type, equality, hashing and ordering, all computed from getValue. toMutable picks the
 * class for a given value, and MutableAnnotationElement uses it to make annotation values
 * editable.
 */
package app.landadex.patcher.util.proxy.mutableTypes.encodedValue

import com.android.tools.smali.dexlib2.base.value.BaseBooleanEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseByteEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseCharEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseDoubleEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseEnumEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseFieldEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseFloatEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseIntEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseLongEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseMethodEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseMethodHandleEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseMethodTypeEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseNullEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseShortEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseStringEncodedValue
import com.android.tools.smali.dexlib2.base.value.BaseTypeEncodedValue
import com.android.tools.smali.dexlib2.iface.reference.FieldReference
import com.android.tools.smali.dexlib2.iface.reference.MethodHandleReference
import com.android.tools.smali.dexlib2.iface.reference.MethodProtoReference
import com.android.tools.smali.dexlib2.iface.reference.MethodReference
import com.android.tools.smali.dexlib2.iface.value.AnnotationEncodedValue
import com.android.tools.smali.dexlib2.iface.value.ArrayEncodedValue
import com.android.tools.smali.dexlib2.iface.value.BooleanEncodedValue
import com.android.tools.smali.dexlib2.iface.value.ByteEncodedValue
import com.android.tools.smali.dexlib2.iface.value.CharEncodedValue
import com.android.tools.smali.dexlib2.iface.value.DoubleEncodedValue
import com.android.tools.smali.dexlib2.iface.value.EncodedValue
import com.android.tools.smali.dexlib2.iface.value.EnumEncodedValue
import com.android.tools.smali.dexlib2.iface.value.FieldEncodedValue
import com.android.tools.smali.dexlib2.iface.value.FloatEncodedValue
import com.android.tools.smali.dexlib2.iface.value.IntEncodedValue
import com.android.tools.smali.dexlib2.iface.value.LongEncodedValue
import com.android.tools.smali.dexlib2.iface.value.MethodEncodedValue
import com.android.tools.smali.dexlib2.iface.value.MethodHandleEncodedValue
import com.android.tools.smali.dexlib2.iface.value.MethodTypeEncodedValue
import com.android.tools.smali.dexlib2.iface.value.NullEncodedValue
import com.android.tools.smali.dexlib2.iface.value.ShortEncodedValue
import com.android.tools.smali.dexlib2.iface.value.StringEncodedValue
import com.android.tools.smali.dexlib2.iface.value.TypeEncodedValue

/**
 * An encoded value that can be changed in place.
 */
internal interface MutableEncodedValue : EncodedValue {
    /**
     * toMutable checks the source's interfaces in the listed order, and the first match wins. A
     * value that implements none of them throws IllegalArgumentException naming its valueType.
     */
    companion object {
        /**
         * A mutable copy of this value, of the same value type.
         */
        fun EncodedValue.toMutable(): MutableEncodedValue = when (this) {
            is ArrayEncodedValue -> MutableArrayEncodedValue(this)
            is AnnotationEncodedValue -> MutableAnnotationEncodedValue(this)
            is BooleanEncodedValue -> MutableBooleanEncodedValue(this)
            is ByteEncodedValue -> MutableByteEncodedValue(this)
            is CharEncodedValue -> MutableCharEncodedValue(this)
            is ShortEncodedValue -> MutableShortEncodedValue(this)
            is IntEncodedValue -> MutableIntEncodedValue(this)
            is LongEncodedValue -> MutableLongEncodedValue(this)
            is FloatEncodedValue -> MutableFloatEncodedValue(this)
            is DoubleEncodedValue -> MutableDoubleEncodedValue(this)
            is StringEncodedValue -> MutableStringEncodedValue(this)
            is TypeEncodedValue -> MutableTypeEncodedValue(this)
            is FieldEncodedValue -> MutableFieldEncodedValue(this)
            is MethodEncodedValue -> MutableMethodEncodedValue(this)
            is EnumEncodedValue -> MutableEnumEncodedValue(this)
            is MethodTypeEncodedValue -> MutableMethodTypeEncodedValue(this)
            is MethodHandleEncodedValue -> MutableMethodHandleEncodedValue(this)
            is NullEncodedValue -> MutableNullEncodedValue()
            else -> throw IllegalArgumentException("Unknown encoded value type: $valueType")
        }
    }
}

/**
 * The null value carries nothing that could change, so this class has no field and no setter.
 * toMutable creates it without reading the source.
 */
internal class MutableNullEncodedValue : BaseNullEncodedValue(), MutableEncodedValue

/**
 * The source's boolean is read once, when the object is constructed. Later setValue calls change
 * only this object, and changes to the source are never seen here.
 */
internal class MutableBooleanEncodedValue(encodedValue: BooleanEncodedValue) : BaseBooleanEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    /**
     * The Base class reads this getter for equality and hashing, so after setValue(true) the copy
     * equals other true boolean values, not the source's old value.
     */
    override fun getValue(): Boolean = value

    fun setValue(value: Boolean) {
        this.value = value
    }
}

/**
 * setValue takes a Byte, so callers narrow wider numbers themselves. For example, 200.toByte()
 * stores -56.
 */
internal class MutableByteEncodedValue(encodedValue: ByteEncodedValue) : BaseByteEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): Byte = value

    fun setValue(value: Byte) {
        this.value = value
    }
}

/**
 * Holds one UTF-16 code unit, so 'A' and 65.toChar() store the same value.
 */
internal class MutableCharEncodedValue(encodedValue: CharEncodedValue) : BaseCharEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): Char = value

    fun setValue(value: Char) {
        this.value = value
    }
}

/**
 * The range is -32768 to 32767. Narrowing 40000 with toShort() wraps it to -25536 before it
 * reaches setValue.
 */
internal class MutableShortEncodedValue(encodedValue: ShortEncodedValue) : BaseShortEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): Short = value

    fun setValue(value: Short) {
        this.value = value
    }
}

/**
 * Holds a 32-bit int, read once from the source.
 */
internal class MutableIntEncodedValue(encodedValue: IntEncodedValue) : BaseIntEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): Int = value

    fun setValue(value: Int) {
        this.value = value
    }
}

/**
 * Holds a 64-bit long, read once from the source.
 */
internal class MutableLongEncodedValue(encodedValue: LongEncodedValue) : BaseLongEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): Long = value

    fun setValue(value: Long) {
        this.value = value
    }
}

/**
 * Holds a 32-bit float. A Double such as 0.1 must be converted with toFloat() before it is passed
 * to setValue.
 */
internal class MutableFloatEncodedValue(encodedValue: FloatEncodedValue) : BaseFloatEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): Float = value

    fun setValue(value: Float) {
        this.value = value
    }
}

/**
 * Holds a 64-bit double, read once from the source.
 */
internal class MutableDoubleEncodedValue(encodedValue: DoubleEncodedValue) : BaseDoubleEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): Double = value

    fun setValue(value: Double) {
        this.value = value
    }
}

/**
 * Holds the text itself, not a string index, so a new string can be set directly.
 */
internal class MutableStringEncodedValue(encodedValue: StringEncodedValue) : BaseStringEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): String = value

    fun setValue(value: String) {
        this.value = value
    }
}

/**
 * Holds a type descriptor string such as Ljava/lang/String;. setValue stores whatever string it is
 * given.
 */
internal class MutableTypeEncodedValue(encodedValue: TypeEncodedValue) : BaseTypeEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): String = value

    fun setValue(value: String) {
        this.value = value
    }
}

/**
 * Only the reference is replaced. The FieldReference object read from the source is the same
 * object the source holds, not a new one.
 */
internal class MutableFieldEncodedValue(encodedValue: FieldEncodedValue) : BaseFieldEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): FieldReference = value

    fun setValue(value: FieldReference) {
        this.value = value
    }
}

internal class MutableMethodEncodedValue(encodedValue: MethodEncodedValue) : BaseMethodEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): MethodReference = value

    fun setValue(value: MethodReference) {
        this.value = value
    }
}

/**
 * Like the field value, this holds a FieldReference, here the enum constant's field. The Base
 * class still reports the enum value type.
 */
internal class MutableEnumEncodedValue(encodedValue: EnumEncodedValue) : BaseEnumEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): FieldReference = value

    fun setValue(value: FieldReference) {
        this.value = value
    }
}

/**
 * Holds a method prototype reference. setValue swaps the reference rather than editing the old
 * one.
 */
internal class MutableMethodTypeEncodedValue(encodedValue: MethodTypeEncodedValue) : BaseMethodTypeEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): MethodProtoReference = value

    fun setValue(value: MethodProtoReference) {
        this.value = value
    }
}

/**
 * Holds a method handle reference. As with the other reference types, the source keeps its own
 * reference after setValue.
 */
internal class MutableMethodHandleEncodedValue(encodedValue: MethodHandleEncodedValue) : BaseMethodHandleEncodedValue(), MutableEncodedValue {
    private var value = encodedValue.value

    override fun getValue(): MethodHandleReference = value

    fun setValue(value: MethodHandleReference) {
        this.value = value
    }
}
