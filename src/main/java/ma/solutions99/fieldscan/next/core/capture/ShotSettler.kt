package ma.solutions99.fieldscan.next.core.capture

import kotlin.math.abs
import ma.solutions99.fieldscan.next.core.Lock
import ma.solutions99.fieldscan.next.core.geometry.Quad

/**
 * Holds a pending still shot until it may fire. An auto shot fires on the
 * first sharp frame after the focus callback, and aborts when the page is
 * lost or its corners move more than [maxDrift] from the starting quad. A
 * manual shot fires on the focus callback. All state is accessed under [lock].
 */
class ShotSettler(private val maxDrift: Double = 0.05) {
  enum class Outcome { SHOOT, ABORT_LOST, ABORT_MOVED, ABORT_NOT_FOCUSED, ABORT_TIMEOUT }

  private class Pending(val token: Long, val auto: Boolean, val quad: Quad?) {
    var sharpSeen = false // any sharp frame seen while pending
    var focused = false
    var focusAt = Long.MAX_VALUE // time of the focus callback
  }

  /**
   * Tokens start at 1 and only grow, so a callback carrying an earlier shot's token never matches
   * a later shot.
   */
  private var next = 1L
  private var pending: Pending? = null
  private val lock = Lock()

  fun start(auto: Boolean, quad: Quad?): Long {
    lock.lock()
    try {
      pending = Pending(next++, auto, quad)
      return pending!!.token
    } finally {
      lock.unlock()
    }
  }

  fun cancel() {
    lock.lock()
    try {
      pending = null
    } finally {
      lock.unlock()
    }
  }

  fun active(token: Long): Boolean {
    lock.lock()
    try {
      return pending?.token == token
    } finally {
      lock.unlock()
    }
  }

  fun onFocus(token: Long, success: Boolean?, now: Long): Outcome? {
    lock.lock()
    try {
      val p = pending ?: return null
      if (p.token != token) return null
      // A manual shot fires whatever success is, including false or null.
      if (!p.auto) return finish(Outcome.SHOOT) // manual shot fires on focus
      // Only frames after this instant may fire the auto shot.
      p.focused = true
      p.focusAt = now
      return null
    } finally {
      lock.unlock()
    }
  }

  fun onFrame(quad: Quad?, sharp: Boolean, frameTime: Long): Outcome? {
    lock.lock()
    try {
      val p = pending ?: return null
      if (!p.auto) return null // manual shot: focus or timeout ends it
      if (quad == null) return finish(Outcome.ABORT_LOST)
      val anchor = p.quad
      // Drift is measured against the quad at start, not the previous frame, so slow movement adds
      // up toward maxDrift. A null start quad skips this check.
      if (anchor != null && drift(anchor, quad) > maxDrift) {
        return finish(Outcome.ABORT_MOVED)
      }
      // This is recorded even before focus, so onTimeout shoots rather than aborts once any sharp
      // frame has been seen.
      if (sharp) p.sharpSeen = true
      // The frame must be strictly later than focusAt, so a frame stamped at the focus instant
      // does not fire.
      return if (p.focused && frameTime > p.focusAt && sharp) finish(Outcome.SHOOT) else null
    } finally {
      lock.unlock()
    }
  }

  /** Safety timeout: shoot what the sensor has now, unless an auto shot
   *  never saw a sharp frame. */
  fun onTimeout(token: Long): Outcome? {
    lock.lock()
    try {
      val p = pending ?: return null
      if (p.token != token) return null
      return finish(if (p.auto && !p.sharpSeen) Outcome.ABORT_TIMEOUT else Outcome.SHOOT)
    } finally {
      lock.unlock()
    }
  }

  private fun finish(o: Outcome): Outcome {
    pending = null
    return o
  }

  private fun drift(a: Quad, b: Quad): Double = a.points.indices.maxOf { i ->
    maxOf(abs(a.points[i].x - b.points[i].x), abs(a.points[i].y - b.points[i].y))
  }
}
