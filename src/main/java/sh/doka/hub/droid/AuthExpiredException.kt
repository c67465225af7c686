/*
 * Exception with a fixed message stating that the session has expired.
 */
package sh.doka.hub.droid

class AuthExpiredException : Exception("Сессия истекла")
