package pairs

/** A number of a contact with the e-mail it goes with. */
data class NumberEmailPair(val number: String, val email: String)
