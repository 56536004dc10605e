package org.telegram.tgnet

/**
 * Base of every request, answer and data object exchanged with the server. Objects travel as
 * they are; the server stand-in reads the request object itself.
 */
open class TLObject
