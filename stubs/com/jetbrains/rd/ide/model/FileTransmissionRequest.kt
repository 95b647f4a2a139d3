// Stand-in for the rd protocol's generated file transmission request (host code): a file's name and id.
package com.jetbrains.rd.ide.model

import java.util.UUID

data class FileTransmissionRequest(val name: String, val uuid: UUID)
