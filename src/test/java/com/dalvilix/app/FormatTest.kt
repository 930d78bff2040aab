/*
 * Checks Format's list, initials and date helpers on ordinary input and on blank or unparseable
 * text. Blank text must come back as a dash, and unparseable text must come back unchanged.
 */
package com.dalvilix.app

import com.dalvilix.app.ui.util.Format
import org.junit.Assert.assertEquals
import org.junit.Test
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FormatTest {
    @Test fun splitListTrimsAndDropsBlankItems() {
        assertEquals(listOf("Penicilina", "Látex"), Format.splitList(" Penicilina ,, Látex , "))
        assertEquals(emptyList<String>(), Format.splitList("  "))
    }

    @Test fun initialsOfOneOrSeveralWords() {
        assertEquals("AR", Format.initials("  ana   ruiz gil"))
        assertEquals("LQ", Format.initials("LQ"))
        assertEquals("?", Format.initials(" "))
    }

    @Test fun datesFallBackOnBadInput() {
        assertEquals("—", Format.date(""))
        assertEquals("ayer no", Format.dateTime("ayer no"))
        // Month 13 fails the non-lenient parse, so the input is returned as typed rather than
        // rolled over into a later date.
        assertEquals("2024-13-45", Format.relativeDate("2024-13-45"))
        // The timestamp is written in the server format and set 600000 ms back; dividing by 60000
        // gives exactly 10 minutes.
        val tenMinutesAgo = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(System.currentTimeMillis() - 600_000))
        assertEquals("hace 10 min", Format.relativeDate(tenMinutesAgo))
    }
}
