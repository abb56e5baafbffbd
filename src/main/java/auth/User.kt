package auth

/** A signed-in user. */
class User(@JvmField val uid: String)
