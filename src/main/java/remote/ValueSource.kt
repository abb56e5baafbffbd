package remote

/** A value to copy. */
class ValueSource(@JvmField var value: Any?)
