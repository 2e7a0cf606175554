package app.landadex.patcher.util.smali

import app.landadex.patcher.Match

import com.android.tools.smali.dexlib2.iface.instruction.Instruction

/**
 * An external edit label.
 *
 * @param name The name of the label.
 * @param instruction The instruction the label belongs to.
 * @param targetIndex The index of the instruction the label belongs to.
 */
class ExternalLabel private constructor(
    internal val name: String,
    internal val instruction: Instruction?,
    internal val targetIndex: Int,
) {
    internal constructor(name: String, instruction: Instruction) : this(name, instruction, -1)
    internal constructor(name: String, targetIndex: Int) : this(name, null, targetIndex)
    internal constructor(name: String, match: Match.InstructionMatch) : this(name, null, match.index)

    init {
        if (instruction == null) require(targetIndex >= 0) { "Invalid target index: $targetIndex" }
    }

    /**
     * Create a copy of this [ExternalLabel].
     *
     * @param name The name of the label.
     * @param instruction The instruction the label belongs to.
     */
    fun copy(
        name: String = this.name,
        instruction: Instruction = checkNotNull(this.instruction) {
            "Label does not use an instruction: $this"
        }
    ) = ExternalLabel(name, instruction)

    /**
     * Defines equality between two [ExternalLabel] objects.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ExternalLabel) return false
        return name == other.name && instruction == other.instruction && targetIndex == other.targetIndex
    }

    /**
     * Hash code consistent with [equals].
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + (instruction?.hashCode() ?: 0)
        result = 31 * result + targetIndex
        return result
    }

    override fun toString() =
        "ExternalLabel(name=$name, instruction=$instruction, targetIndex=$targetIndex)"
}
