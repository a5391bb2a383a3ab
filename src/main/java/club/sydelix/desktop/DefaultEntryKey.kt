package club.sydelix.desktop

private object DefaultEntryKey : kotlin.jvm.functions.Function1<kotlin.Any?, kotlin.Nothing?> {
    /**
     * Ignores its argument and always yields null, whatever is passed in.
     */
    override operator fun invoke(it: kotlin.Any?): kotlin.Nothing? = null
}
