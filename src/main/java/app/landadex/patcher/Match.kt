package app.landadex.patcher

/**
 * The result of matching a fingerprint against a method.
 *
 * @param instructionMatches The instructions matched by the filters of the fingerprint.
 */
class Match(val instructionMatches: List<InstructionMatch>) {
    /**
     * An instruction matched by a filter.
     *
     * @param index The index of the instruction in the method.
     */
    class InstructionMatch(val index: Int)
}
