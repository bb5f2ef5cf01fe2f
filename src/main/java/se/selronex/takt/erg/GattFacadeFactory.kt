package se.selronex.takt.erg

import se.selronex.takt.core.diag.ErgTraceSink

/** Builds a fresh [GattFacade] for each connection attempt. */
fun interface GattFacadeFactory {
    fun create(listener: GattListener, sink: ErgTraceSink): GattFacade
}
