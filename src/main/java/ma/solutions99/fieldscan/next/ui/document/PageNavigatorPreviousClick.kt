/*
 * Click callback that asks onMove to step back by one.
 */
package ma.solutions99.fieldscan.next.ui.document

internal class PageNavigatorPreviousClick(
    private val onMove: (Int) -> Unit,
) : () -> Unit {
    override fun invoke() {
        onMove.invoke(-1)
    }
}
