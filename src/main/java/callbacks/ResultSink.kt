package callbacks

/** Supplied by the caller. */
fun interface ResultSink {

    /**
     * May be sent null: dispatch kind 3 sends null.
     */
    fun send(value: Any?)
}
