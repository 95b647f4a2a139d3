// Stand-in for the rd protocol's Solution model (host code): the opened solution and its loaded flag.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.Property

class Solution {
  val isLoaded: IProperty<Boolean> = Property(false)
}
