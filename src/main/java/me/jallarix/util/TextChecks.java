/*
 * Static text checks: a character whitelist, case-insensitive word lists matched as substrings,
 * and counts over tokens split on single spaces.
 */
package me.jallarix.util;

import java.util.Locale;

public class TextChecks {

    /**
     * Input is lowercased in the English locale before comparing, so uppercase ASCII letters pass,
     * but an uppercase extra allowed character can never match. The empty string returns true, and
     * a null extra array throws NullPointerException.
     */
    public static Boolean isAllowedText(String string, char[] otherAllowedChars) {
        char[] defaultAllowedChars = {'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
                't', 'u', 'v', 'w', 'x', 'y', 'z', '0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
        char[] allAllowedChars = new char[defaultAllowedChars.length + otherAllowedChars.length];
        for (int i = 0; i < allAllowedChars.length; i++) {
            if (i < defaultAllowedChars.length) {
                allAllowedChars[i] = defaultAllowedChars[i];
            } else {
                allAllowedChars[i] = otherAllowedChars[i - defaultAllowedChars.length];
            }
        }
        boolean inputTextIsClean = true;
        for (int i = 0; i < string.length(); i++) {
            char stringChar = string.toLowerCase(Locale.ENGLISH).charAt(i);
            boolean charIsAllowed = false;
            for (int j = 0; j < allAllowedChars.length; j++) {
                if (stringChar == allAllowedChars[j]) {
                    charIsAllowed = true;
                    break;
                }
            }
            if (!charIsAllowed) {
                inputTextIsClean = false;
                break;
            }
        }
        return inputTextIsClean;
    }

    /**
     * Each pattern matches the word anywhere in the text, whatever its case, so "classic" returns
     * true through "ass".
     */
    public static Boolean containsProfanity(String string) {
        String[] forbiddenWordPatterns = {
                "(?i).*arse.*",
                "(?i).*ass.*",
                "(?i).*fuck.*",
                "(?i).*shit.*",
                "(?i).*dick.*",
                "(?i).*penis.*",
                "(?i).*crap.*",
                "(?i).*bitch.*",
                "(?i).*twat.*",
                "(?i).*wank.*",
                "(?i).*whore.*",
                "(?i).*anal.*",
                "(?i).*boob.*",
                "(?i).*cunt.*",
                "(?i).*pussy.*",
                "(?i).*queer.*",
                "(?i).*gay.*"
        };
        boolean containsForbiddenWord = false;
        for (String forbidden : forbiddenWordPatterns) {
            if (string.matches(forbidden)) {
                containsForbiddenWord = true;
                break;
            }
        }
        return containsForbiddenWord;
    }

    /**
     * Only single spaces split the text: "a  b" gives 3 tokens, an empty string gives 1, and
     * trailing spaces add nothing because split drops trailing empty strings.
     */
    public static Integer countWords(String string) {
        String[] split = string.split(" ");
        return split.length;
    }

    /**
     * This is a substring test after lowercasing, so "mystery" counts through "my".
     */
    public static boolean containsPraiseWord(String string) {
        string = string.toLowerCase();
        String[] praiseWords = {
                "cool",
                "my",
                "amazing",
                "awesome",
                "lol",
                "yolo",
                "haha",
                "good",
                "big",
                "best",
                "world",
                "map"
        };
        for (String praiseWord : praiseWords) {
            if (string.contains(praiseWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A token containing none of a, e, i, o, u or y counts, including the empty tokens left by
     * repeated spaces: "a  b" counts the empty token and "b", giving 2.
     */
    public static Integer countVowelFreeWords(String string) {
        string = string.toLowerCase();
        String[] split = string.split(" ");
        Integer count = 0;
        for (String token : split) {
            if (!(token.contains("a") || token.contains("e") ||
                    token.contains("i") || token.contains("o") ||
                    token.contains("u") || token.contains("y"))) {
                count++;
            }
        }
        return count;
    }

}
