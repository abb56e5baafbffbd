package model

/** A copy of a value. */
class ValueHolder(@JvmField var value: Any?)
