/*
 * Exercises the notes view on the Control screen with a desktop whose two notes contain multi-byte
 * characters. NotesTest runs without Pro. It checks that the note font size steps are both drawn
 * and stored, and that moving between notes shows the Pro alert and stays on note 1. It also
 * checks how chunks handed straight to BleManager's controlScreenListener build a note.
 * NotesProTest runs with Pro: it follows notes across slides and note buttons and checks the note
 * index kept after the connection drops.
 */
package com.selmetra.android

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.datastore.preferences.core.floatPreferencesKey
import com.selmetra.android.data.blelistener.BleCSListenerData
import com.selmetra.android.data.blelistener.BleCSListenerType
import com.selmetra.android.data.blelistener.BleNotesInfo
import com.selmetra.android.helpers.BleManager
import com.selmetra.android.helpers.PersistDataManager
import com.selmetra.android.ui.MainActivity
import com.selmetra.android.ui.dataStore
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.abs

/** Note 0 spans several 20-byte chunks and splits multi-byte characters between them. */
private val NOTES = listOf(
    "Begrüßung: Grüße aus Köln – 日本語のメモ, dann weiter über mehrere Teile hinweg. Ende.",
    "Zweite Folie: Ärger, Öl, Übung – €",
)

@RunWith(RobolectricTestRunner::class)
class NotesTest {
    // Host.desktop(notes = NOTES) gives the desktop both notes to send after connecting.
    private val host = Host(Host.desktop(notes = NOTES))
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    // Waits for both the note text and its counter, so note 0 is fully built and indexed before a
    // test acts.
    private fun showNotes() {
        compose.connect(host.desktop!!)
        compose.tap("Show notes")
        compose.waitFor(NOTES[0])
        compose.waitFor("Note 1 of 2")
    }

    @Test
    fun fontLargerThenSmallerRestoresAndStoresTheSize() {
        showNotes()
        compose.tap("Larger note text")
        // One "larger" step from 20 gives 22 and one "smaller" step returns to 20. Both the drawn
        // size and the stored preference must reach each value.
        compose.waitUntil(10_000) { near(shownSize(), 22f) && near(storedSize(), 22f) }
        compose.tap("Smaller note text")
        compose.waitUntil(10_000) { near(shownSize(), 20f) && near(storedSize(), 20f) }
    }

    @Test
    fun movingBetweenNotesNeedsPro() {
        showNotes()
        // Without Pro the tap shows the Pro alert, and note 1 and its text must stay.
        compose.tap("Next note")
        compose.waitFor(host.app.getString(R.string.pro_required_description))
        compose.waitFor("Note 1 of 2")
        compose.waitFor(NOTES[0])
    }

    @Test
    fun chunkRules() {
        showNotes()
        // Not receiving: a chunk without marker starts a fresh buffer instead of adding to note 0.
        chunk("fresh")
        // The "$EOM$" chunk closes the buffer, and its content then shows as the note.
        chunk("\$EOM\$")
        compose.waitFor("fresh")
        // An unparsable count keeps the slide count (2).
        chunk("x\$EOI\$next")
        chunk("\$EOM\$")
        compose.waitFor("next")
        compose.waitFor("Note 1 of 2")
    }

    // Delivers one chunk on the UI thread through the listener the Control screen registers. The
    // text is UTF-8 encoded; the !! fails if no Control screen is listening.
    private fun chunk(text: String) = compose.runOnUiThread {
        BleManager.getInstance().controlScreenListener!!(
            BleCSListenerData(BleCSListenerType.NOTE_CHUNK_RECEIVED, BleNotesInfo(text.toByteArray()))
        )
    }

    // A missing value is never near, so waits keep polling until the preference exists.
    private fun near(a: Float?, b: Float) = a != null && abs(a - b) < 0.01f

    private fun storedSize() = runBlocking { host.app.dataStore.data.first()[floatPreferencesKey("notes_font_size")] }

    // Reads the font size from the text layout of note 0, so it is the size actually laid out, not
    // only the one stored.
    private fun shownSize(): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(NOTES[0]).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts[0].layoutInput.style.fontSize.value
    }
}

@RunWith(RobolectricTestRunner::class)
class NotesProTest {
    /**
     * Same desktop and notes as NotesTest, but with Pro, so the note buttons move between notes.
     */
    private val host = Host(Host.desktop(notes = NOTES), pro = true)
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(host).around(compose)

    @Test
    fun notesFollowTheSlidesAndTheNoteButtonsAndTheIndexOutlivesADrop() {
        compose.connect(host.desktop!!)
        compose.tap("Show notes")
        compose.waitFor(NOTES[0])
        compose.tap("Next slide")
        compose.waitFor(NOTES[1])
        compose.waitFor("Note 2 of 2")
        compose.tap("Previous note")
        compose.waitFor(NOTES[0])
        compose.waitFor("Note 1 of 2")
        compose.tap("Next note")
        compose.waitFor(NOTES[1])
        // After the drop the index stays at 1, the zero-based index of the second note shown last.
        host.desktop!!.dropConnection()
        compose.waitFor(host.app.getString(R.string.disconnected_description))
        assertEquals(1, PersistDataManager.getInstance().getLastSlideIndex())
    }
}
