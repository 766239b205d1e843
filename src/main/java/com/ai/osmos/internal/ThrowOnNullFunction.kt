package com.ai.osmos.internal

// Always throws: null fails the parameter check, any other value fails the cast.
internal class ThrowOnNullFunction : (Any?) -> Nothing {
    override fun invoke(value: Any?): Nothing {
        if (value == null) throw NullPointerException()
        throw ClassCastException()
    }

    companion object {
        /**
         * Holds no state, so one shared instance serves every caller.
         */
        val instance = ThrowOnNullFunction()
    }
}
