package fr.selnora.atelier

import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class CoreTest {
    @Test
    fun flagReadsBooleansAndNumbersOnly() {
        val value = JSONObject().put("b", true).put("n", 2).put("half", 0.5).put("s", "true")
        assertTrue(value.flag("b"))
        assertTrue(value.flag("n"))
        assertFalse(value.flag("half", true))
        assertTrue(value.flag("s", true))
        assertFalse(value.flag("s"))
        assertTrue(value.flag("missing", true))
    }

    @Test
    fun shaAndArraysHelpers() {
        assertEquals("e3b0c44298fc1c149afbf4c8996fb92427ae41e4649b934ca495991b7852b855", sha(ByteArray(0)))
        assertEquals(listOf("a", "b"), JSONArray().put("a").put("b").strings())
        assertEquals(1, JSONArray().put(JSONObject().put("x", 1)).objects().single().getInt("x"))
    }

    @Test
    fun jobLabelNamesKnownStatusesAndKeepsOthers() {
        assertEquals("Préparation en cours", jobLabel("running"))
        assertEquals("Annulée", jobLabel("cancelled"))
        assertEquals("archived", jobLabel("archived"))
    }
}
