package ma.solutions99.fieldscan.next.core.capture

import kotlin.collections.ArrayDeque

/** Flags "it's dark — turn on the torch" once the median luma over the last
 *  [window] frames falls below [threshold]. */
class LowLightAdvisor(
  private val window: Int = 30,
  private val threshold: Float = 55f,
) {
  private val values = ArrayDeque<Float>()

  /** Median luma over the window is the signal, so a few dim samples do not
   *  flag while the rest of the window reads bright. Nothing is flagged until
   *  the window is full. */
  fun observe(meanLuma: Float): Boolean {
    values.addLast(meanLuma)
    if (values.size > window) values.removeFirst()
    // With the default window of 30, index 15 of the sorted values is used, the upper of the two
    // middle samples.
    return values.size == window && values.sorted()[window / 2] < threshold
  }

  fun reset() {
    values.clear()
  }
}
