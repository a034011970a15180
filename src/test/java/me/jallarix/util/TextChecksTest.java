/*
 * Unit checks of TextChecks: its character filter, its profanity and praise-word matching, and its
 * word and vowel-free word counts.
 */
package me.jallarix.util;

import static me.jallarix.util.TextChecks.*;
import static org.junit.Assert.*;

import org.junit.Test;

public class TextChecksTest {

    @Test
    public void allowedTextTakesLettersDigitsAndTheExtraCharsInAnyCase() {
        assertTrue(isAllowedText("Sky World_2", new char[]{' ', '_'}));
        assertFalse(isAllowedText("Sky World!", new char[]{' ', '_'}));
        // With no extra characters, even a space is refused.
        assertFalse(isAllowedText("Sky World", new char[0]));
    }

    @Test
    public void profanityMatchesInsideWordsInAnyCaseButNotAcrossLines() {
        assertTrue(containsProfanity("First CLASS map"));
        assertFalse(containsProfanity("Sky island"));
        // The same words split by a newline do not match.
        assertFalse(containsProfanity("First class\nmap"));
    }

    @Test
    public void wordCountsCountTheEmptyWordsOfRepeatedSpaces() {
        // Splitting on single spaces leaves an empty word between the two spaces, giving 3; an
        // empty string still counts as one word.
        assertEquals(3, (int) countWords("sky  map"));
        assertEquals(1, (int) countWords(""));
        // "XYZ" has a vowel once lower-cased ("y"); "BRB" and the empty word have none.
        assertEquals(2, (int) countVowelFreeWords("XYZ BRB  map"));
    }

    @Test
    public void praiseWordsMatchAsSubstringsInAnyCase() {
        assertTrue(containsPraiseWord("A MYSTERY"));
        assertFalse(containsPraiseWord("Sky island"));
    }
}
