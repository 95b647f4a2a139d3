// Stand-in for the rd platform's browser helpers (host code): a request's post data as bytes.
package com.jetbrains.rd.platform.codeWithMe.cef

import org.cef.network.CefPostData

fun CefPostData?.asByteArray(): ByteArray? = this?.bytes
