package se.selronex.takt.core.diag

/** The kind of one raw BLE trace event. */
enum class ErgTraceKind { CONNECT, DISCOVERED, READ, WRITE, NOTIFY, REPLY, LINK, ERROR }
