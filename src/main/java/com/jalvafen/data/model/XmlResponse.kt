/*
 * Maps a cgResponse XML root onto an integer error code and description.
 */
package com.jalvafen.data.model

import org.simpleframework.xml.Element
import org.simpleframework.xml.Root

/**
 * With strict = false, elements beyond error_code and errorDesc are ignored rather than failing
 * the parse.
 */
@Root(name = "cgResponse",strict = false)
data class XmlResponse(
    @field:Element(name = "error_code")
    @param:Element(name = "error_code")
    var error_code:Int,
    @param:Element(name = "errorDesc")
    @field:Element(name = "errorDesc")
    var  errorDesc:String
)
