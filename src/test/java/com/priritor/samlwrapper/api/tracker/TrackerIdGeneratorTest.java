package com.priritor.samlwrapper.api.tracker;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class TrackerIdGeneratorTest {

    @Test
    void idsHaveFifteenCharactersBecauseSsoTokensStartWithThem() {
        assertTrue(TrackerIdGenerator.createId().matches("[A-Z0-9]{15}"));
    }
}
