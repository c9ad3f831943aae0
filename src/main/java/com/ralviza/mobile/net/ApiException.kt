/*
 * Error type for API failures; carries only a message.
 */
package com.ralviza.mobile.net

class ApiException(message: String) : Exception(message)
