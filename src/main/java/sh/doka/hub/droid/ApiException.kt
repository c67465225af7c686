/*
 * Exception carrying an error code, message and integer status from failed requests.
 */
package sh.doka.hub.droid

class ApiException(val code: String, message: String, val status: Int) : Exception(message)
