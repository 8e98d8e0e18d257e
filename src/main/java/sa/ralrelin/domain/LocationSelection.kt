/*
 * Rejects an incoming fix older than the previous one, or unusable when the previous is usable.
 */
package sa.ralrelin.domain

object LocationSelection {
  fun accept(previous: Fix?, incoming: Fix, now: Long): Fix {
    if (previous == null) return incoming
    if (incoming.age(now) !in 0..previous.age(now)) return previous
    return if (previous.usable(now) && !incoming.usable(now)) previous else incoming
  }
}
