package unnamed

private class IndexedEmitter(val owner: OrderedSetView, val cursor: TableCursor) {

  // Follows the linked slots from the head, recording each index before yielding its element.
  suspend fun SequenceScope<Any?>.emitAll() {
    val table = owner.table
    val links = table.links
    var index = table.head
    while (index != Int.MAX_VALUE) {
      // The next index sits in bits 31 to 61; Int.MAX_VALUE ends the chain.
      val next = (links[index] shr 31 and 0x7fffffffL).toInt()
      // Set before yielding so the consumer can see which slot is current.
      cursor.current = index
      yield(owner.table.elements[index])
      index = next
    }
  }
}
