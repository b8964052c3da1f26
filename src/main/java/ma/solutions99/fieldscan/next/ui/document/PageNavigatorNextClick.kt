/*
 * Click callback that asks onMove to step forward by one.
 */
package ma.solutions99.fieldscan.next.ui.document

internal class PageNavigatorNextClick(
    private val onMove: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onMove.invoke(1)
    }
}
