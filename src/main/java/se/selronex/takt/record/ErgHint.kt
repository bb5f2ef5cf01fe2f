package se.selronex.takt.record

/**
 * What the erg link is waiting on from the person, if anything.
 */
public enum class ErgHint {
    /**
     * Set while the link waits on the person to bond.
     */
    BOND,
}
