/*
 * Plain Exception subclass that carries only a message, with no cause.
 */
package uk.co.lannevia.riderintercom

class ApiException(message: String) : Exception(message)
