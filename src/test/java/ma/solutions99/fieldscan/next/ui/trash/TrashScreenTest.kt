/*
 * Checks the trash screen on top of LibraryFixture's documents. One test trashes a document from
 * the library's selection mode, then restores it from the trash screen. The other checks that
 * Delete and Empty trash change nothing when cancelled and only delete after confirmation. State
 * is always read back from the view-model's document list.
 */
package ma.solutions99.fieldscan.next.ui.trash

import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import ma.solutions99.fieldscan.next.ui.library.LibraryFixture
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class TrashScreenTest : LibraryFixture() {
    /**
     * Trashed documents stay in the document list with inTrash set, so they are counted here
     * rather than gone.
     */
    private fun trashed() = vm.documents.value.count { it.inTrash }

    @Test fun movedToTrashItIsListedThereAndRestoreBringsItBack() {
        saved("Old receipt", 1)
        rule.onNodeWithText("Select").performClick()
        rule.onNodeWithText("Old receipt").performClick()
        rule.onNodeWithText("Move to trash").performClick()
        until { trashed() == 1 }
        rule.onNodeWithText("Old receipt").assertDoesNotExist()
        rule.onNodeWithText("Trash").performClick()
        rule.onNodeWithText("Old receipt").assertExists()
        rule.onNodeWithText("Restore").performClick()
        until { trashed() == 0 }
        rule.onNodeWithText("Trash is empty").assertExists()
        // Back from the trash screen returns to the library, where the restored document shows
        // again.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithText("Your documents").assertExists()
        rule.onNodeWithText("Old receipt").assertExists()
    }

    @Test fun deleteForeverAndEmptyTrashActOnlyAfterTheirConfirmations() {
        val ids = listOf(saved("Draft letter", 1), saved("Old memo", 1), saved("Spare copy", 1))
        // Trashes all three documents through the view-model, skipping the selection UI the first
        // test already covers.
        vm.trash(ids)
        until { trashed() == 3 }
        rule.onNodeWithText("Trash").performClick()

        // Every trashed row has its own Delete, and the first one is used; Cancel must leave all
        // three in the trash.
        rule.onAllNodesWithText("Delete").onFirst().performClick()
        rule.onNodeWithText("This cannot be undone.").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("This cannot be undone.").assertDoesNotExist()
        assertEquals(3, trashed())
        rule.onAllNodesWithText("Delete").onFirst().performClick()
        rule.onNodeWithText("Delete permanently").performClick()
        until { vm.documents.value.size == 2 }

        rule.onNodeWithText("Empty trash").performClick()
        rule.onNodeWithText("2 document(s) will be deleted permanently. This cannot be undone.").assertExists()
        rule.onNodeWithText("Cancel").performClick()
        rule.onNodeWithText("Empty trash?").assertDoesNotExist()
        assertEquals(2, trashed())
        rule.onNodeWithText("Empty trash").performClick()
        // Two nodes read "Empty trash" while the dialog is open, and the last one is clicked as
        // the confirmation.
        rule.onAllNodesWithText("Empty trash").onLast().performClick()
        until { vm.documents.value.isEmpty() }
        rule.onNodeWithText("Trash is empty").assertExists()
    }
}
