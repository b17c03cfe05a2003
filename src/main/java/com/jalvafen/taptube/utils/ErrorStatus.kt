/*
 * Maps error kinds to integer codes. ErrorHandling matches the HTTP status against UNAUTHORIZED.
 */
package com.jalvafen.taptube.utils

enum class ErrorStatus(val value:Int)
{
    SERVER_ERROR(500),
    NETWORK_ERROR(111),
    UNAUTHORIZED(401)
}
