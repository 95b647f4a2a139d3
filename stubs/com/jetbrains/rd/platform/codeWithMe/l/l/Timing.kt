// Stand-in for the rd platform's timing types, kept under their short names (host code): plain types.
package com.jetbrains.rd.platform.codeWithMe.l.l

interface t
interface H
