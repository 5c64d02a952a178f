package com.quarolin.lite.utils;

import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class StringUtilsTest {

    @Test
    public void keywordsAreTheTextsWordsOfThreeLettersOrMoreOnceEachInOrder() {
        assertEquals(Arrays.asList("red", "sailing", "boat", "the", "harbour", "2024"),
                StringUtils.generateKeywords("Red sailing-boat, in the HARBOUR; red boat 42 ok (2024)"));
        assertEquals(Arrays.asList("café", "crème", "brûlée"), StringUtils.generateKeywords("Café crème, brûlée!"));
        assertEquals(Collections.emptyList(), StringUtils.generateKeywords("a an - 12"));
        assertEquals(Collections.emptyList(), StringUtils.generateKeywords(null));
    }
}
