/*
 * Tests CodeScheme, which holds a CodeRule for each CodeKind it has. Each rule builds codes from a
 * prefix, parts taken from other codes or values, and a numeric counter. Schemes are written to
 * and read from parameter maps, checked by validate, and edited through with. next and
 * nextLocation pick the next free number from codes already issued, and the read-back methods
 * split a code into its parts. Most cases use the standard preset, where region TXU gives
 * locations like TXU000001, households like TXU00000100, members like TXU000001001 and visits like
 * TXU00000100007.
 */
package org.zendazo.hds.explorer.idgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CodeSchemeTest {

    private static final List<String> NONE = Collections.emptyList();

    /**
     * Each error reads "kind: key [arguments]".
     */
    private static List<String> errors(CodeScheme scheme) {
        List<String> out = new ArrayList<>();
        for (CodeSchemeError error : scheme.validate()) {
            out.add(error.toString());
        }
        return out;
    }

    @Test
    void presetsAreValidAndKnowTheirNames() {
        // The five preset names come back in this order. "site" is another name for standard, and
        // lookup is case-sensitive.
        assertEquals(Arrays.asList("default", "simple", "compound", "standard", "location"), CodeScheme.presetNames());
        for (String name : CodeScheme.presetNames()) {
            CodeScheme preset = CodeScheme.preset(name);
            assertEquals(name, preset.presetName());
            assertTrue(preset.validate().isEmpty(), name + ": " + preset.validate());
        }
        assertEquals("standard", CodeScheme.preset("site").presetName());
        assertNull(CodeScheme.preset("Standard"));
    }

    @Test
    void schemeReadsAndWritesItsParameters() {
        // A null map gives standard, and compound survives a trip through toParams and fromParams.
        assertEquals("standard", CodeScheme.fromParams(null).presetName());
        CodeScheme compound = CodeScheme.preset(CodeScheme.PRESET_COMPOUND);
        assertEquals("compound", CodeScheme.fromParams(compound.toParams()).presetName());

        // parse trims the text and fills in defaults: start=1, check=off, and a length of prefix
        // plus parts plus digits, 1 + 9 + 1 + 3 = 14.
        CodeRule member = CodeRule.parse(CodeKind.MEMBER, " prefix=M; parts=household:9,text:-;digits=3 ");
        assertEquals("prefix=M;parts=household:9,text:-;digits=3;start=1;length=14;check=off", member.toString());
        assertEquals(member, CodeRule.parse(CodeKind.MEMBER, member.toString()));
        // An explicit length is kept. check=on adds one character: 9 + 3 + 1 = 13.
        assertEquals(20, CodeRule.parse(CodeKind.MEMBER, "parts=household:9;digits=3;length=20").length);
        assertEquals(13, CodeRule.parse(CodeKind.MEMBER, "parts=household:9;digits=3;check=on").length);
        // parse rejects a key without a value, an unknown part source, a non-numeric digit count
        // and an unknown key.
        assertThrows(IllegalArgumentException.class, () -> CodeRule.parse(CodeKind.MEMBER, "digits"));
        assertThrows(IllegalArgumentException.class, () -> CodeRule.parse(CodeKind.MEMBER, "parts=planet:3"));
        assertThrows(IllegalArgumentException.class, () -> CodeRule.parse(CodeKind.MEMBER, "digits=three"));
        assertThrows(IllegalArgumentException.class, () -> CodeRule.parse(CodeKind.MEMBER, "colour=red"));
    }

    @Test
    void householdParametersWithoutALocationNumberThePlaces() {
        // simple has an empty location rule and numbers households within the region: 3 + 6 digits
        // = 9 characters.
        Map<String, String> params = CodeScheme.preset(CodeScheme.PRESET_SIMPLE).toParams();
        assertEquals("", params.get("hds.explorer.id.location"));
        assertEquals("prefix=;parts=region:3;digits=6;start=1;length=9;check=off", params.get("hds.explorer.id.household"));

        CodeScheme read = CodeScheme.fromParams(params);
        assertEquals("simple", read.presetName());
        // Read back, the household takes the location id, so nextHousehold returns the location
        // code unchanged.
        assertEquals(CodeKind.LOCATION, read.locationKind());
        assertTrue(read.householdTakesLocationId());
        assertEquals("TXU000005", read.nextHousehold(CodeValues.of(CodeSource.LOCATION, "TXU000005"), NONE));

        // fromParamsOrDefault falls back to standard when a rule does not parse (digits=x), and
        // also for household:8, which does parse. The unaltered map stays simple.
        Map<String, String> bad = new HashMap<>(params);
        bad.put("hds.explorer.id.member", "parts=household:9;digits=x");
        assertEquals("standard", CodeScheme.fromParamsOrDefault(bad).presetName());
        bad.put("hds.explorer.id.member", "parts=household:8;digits=3");
        assertEquals("standard", CodeScheme.fromParamsOrDefault(bad).presetName());
        assertEquals("simple", CodeScheme.fromParamsOrDefault(params).presetName());
    }

    @Test
    void validateNamesEveryBrokenRule() {
        CodeScheme standard = CodeScheme.preset(CodeScheme.PRESET_STANDARD);
        CodeScheme broken = standard
                .with(CodeKind.REGION, CodeRule.of(CodeKind.REGION, "r", 0, 1, CodePart.of(CodeSource.NAME, 7)))
                .with(CodeKind.MODULE, CodeRule.parse(CodeKind.MODULE, "prefix=MODULES-;digits=0;start=2"))
                .with(CodeKind.VISIT, CodeRule.of(CodeKind.VISIT, "", 0, 1,
                        CodePart.of(CodeSource.HOUSEHOLD, 9), CodePart.of(CodeSource.ROUND, 3)))
                .with(CodeKind.USER, null);
        // The region prefix "r" has a lower-case letter, and its name part of 7 is outside 2 to 6.
        // That region, 1 + 7 = 8 characters, no longer matches the 3 the location expects. The
        // visit's household:9 differs from the household's 11 characters. user has no rule. The
        // module's prefix "MODULES-" fails the length check with argument 6, its 0 digits fall
        // outside 1 to 9, and start 2 is out of range.
        assertEquals(Arrays.asList(
                "region: prefix.characters [r]",
                "region: part.length [name, 2, 6]",
                "location: part.length.mismatch [region, 3, region, 8]",
                "visit: part.length.mismatch [household, 9, household, 11]",
                "user: missing []",
                "module: prefix.length [6]",
                "module: digits.range [1, 9]",
                "module: start.range []"), errors(broken));

        // A household made from location:9 plus 3 digits has 12 characters, the same shape as a
        // member (9 + 3). The visit is widened to household:12, so only the same-shape error
        // remains.
        CodeScheme sameShape = standard.with(CodeKind.HOUSEHOLD,
                CodeRule.of(CodeKind.HOUSEHOLD, "", 3, 1, CodePart.of(CodeSource.LOCATION, 9)))
                .with(CodeKind.VISIT, CodeRule.of(CodeKind.VISIT, "", 0, 1,
                        CodePart.of(CodeSource.HOUSEHOLD, 12), CodePart.of(CodeSource.ROUND, 3)));
        assertEquals(Arrays.asList("member: same.shape [household]"), errors(sameShape));

        // In the default preset, a member built from location with the text "m" fails three ways.
        // The text is lower-case, the location part is not allowed for members, and the pregnancy
        // rule expects a 12-character member while the new one is 9 + 1 + 3 = 13.
        CodeScheme fromLocation = CodeScheme.preset(CodeScheme.PRESET_DEFAULT).with(CodeKind.MEMBER,
                CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.LOCATION, 9), CodePart.text("m")));
        assertEquals(Arrays.asList("member: prefix.characters [m]", "member: part.not.allowed [location]",
                "pregnancy: part.length.mismatch [member, 12, member, 13]"), errors(fromLocation));
    }

    @Test
    void nextCodesContinueAfterTheHighest() {
        CodeScheme scheme = CodeScheme.preset(CodeScheme.PRESET_STANDARD);
        // The name Txumbe gives the region TXU, and the location base is that region alone.
        String region = scheme.areaCode("Txumbe", NONE);
        String location = scheme.locationBase(CodeValues.of(CodeSource.REGION, region));
        assertEquals("TXU", location);
        // next continues after the highest number among codes that match the base and length.
        // TXU0000099 is too long, TXV000009 has another base and TXU00000X has a letter, so the
        // highest is 7 and the result is 8. A fourth argument of 41 acts as the highest and gives
        // 42.
        assertEquals("TXU000008", scheme.next(CodeKind.LOCATION, location,
                Arrays.asList("TXU000001", "TXU000007", "TXU0000099", "TXV000009", "TXU00000X")));
        assertEquals("TXU000042", scheme.next(CodeKind.LOCATION, location, NONE, 41));

        // A household appends 2 digits to the location, starting at 00. A member appends 3 digits,
        // starting at 001. A visit has no base until the household is known, and then round 7 is
        // written as 007.
        CodeValues values = CodeValues.of(CodeSource.LOCATION, "TXU000001").round(7);
        assertEquals("TXU00000100", scheme.nextHousehold(values, NONE));
        assertEquals("TXU00000101", scheme.nextHousehold(values, Arrays.asList("TXU00000100")));
        assertEquals("TXU000001001", scheme.next(CodeKind.MEMBER, scheme.base(CodeKind.MEMBER, values), NONE));
        assertNull(scheme.base(CodeKind.VISIT, values));
        values.with(CodeSource.HOUSEHOLD, "TXU00000100");
        assertEquals("TXU00000100007", scheme.next(CodeKind.VISIT, scheme.base(CodeKind.VISIT, values), NONE));

        // MX-999 is the largest 3-digit counter, so next throws and the exception carries 999 as
        // highest. Round 1000 does not fit 3 digits, so base throws as well.
        CodeRangeExhaustedException full = assertThrows(CodeRangeExhaustedException.class,
                () -> scheme.next(CodeKind.MODULE, "MX-", Arrays.asList("MX-999")));
        assertEquals(999, full.highest);
        assertThrows(CodeRangeExhaustedException.class,
                () -> scheme.base(CodeKind.VISIT, values.round(1000)));
    }

    @Test
    void nextLocationSkipsReservedAndHeldNumbers() {
        CodeScheme byArea = CodeScheme.preset(CodeScheme.PRESET_STANDARD);
        assertTrue(byArea.locationNumberedByArea());
        // After 7, both 8 and 10 are reserved and 9 is held, so the result is 11. With -1 and
        // nothing reserved, the result is 1 even though 5 is held. 999999 fills all 6 digits, so
        // no number is left.
        assertEquals("TXU000011", byArea.nextLocation("TXU", Arrays.asList("TXU000009"), 7, "8,10"));
        assertEquals("TXU000001", byArea.nextLocation("TXU", Arrays.asList("TXU000005"), -1, null));
        assertThrows(CodeRangeExhaustedException.class,
                () -> byArea.nextLocation("TXU", NONE, 999999, null));

        // The default preset numbers locations per worker, as base TXUPF1 plus 3 digits, and a
        // household takes its location code unchanged.
        CodeScheme byWorker = CodeScheme.preset(CodeScheme.PRESET_DEFAULT);
        assertTrue(byWorker.locationNumberedByWorker());
        assertEquals("TXUPF1006", byWorker.nextLocation("TXUPF1", Arrays.asList("TXUPF1005"), -1, null));
        assertEquals("TXUPF1006", byWorker.nextHousehold(CodeValues.of(CodeSource.LOCATION, "TXUPF1006"), NONE));
    }

    @Test
    void namesGiveTheFirstFreeCode() {
        CodeScheme scheme = CodeScheme.preset(CodeScheme.PRESET_STANDARD);
        // With TXU taken, Txumbé yields TXM. "él" reads as EL and is padded with 1. A name with no
        // letters gives null.
        assertEquals("TXM", scheme.areaCode("Txumbé", Arrays.asList("TXU")));
        assertEquals("EL1", scheme.areaCode("él", NONE));
        assertNull(scheme.areaCode(" -- ", NONE));
        // FWabc gives ABC and FWfwx gives FWX. With JD1 taken, John Doe gives JD2. An empty last
        // name gives null.
        assertEquals("ABC", scheme.userCode("FWabc", "John", "Doe", NONE));
        assertEquals("FWX", scheme.userCode("FWfwx", "John", "Doe", NONE));
        assertEquals("JD2", scheme.userCode("jdoe", "John", "Doe", Arrays.asList("JD1")));
        assertNull(scheme.userCode("jdoe", "John", "", NONE));
    }

    @Test
    void codesAreReadBackByTheirParts() {
        CodeScheme scheme = CodeScheme.preset(CodeScheme.PRESET_STANDARD);
        // isValid checks shape and case: a member code is too long for a household, and lower-case
        // letters fail.
        assertTrue(scheme.isValid(CodeKind.MEMBER, "TXU000001001"));
        assertFalse(scheme.isValid(CodeKind.HOUSEHOLD, "TXU000001001"));
        assertFalse(scheme.isValid(CodeKind.MEMBER, "txu000001001"));
        assertTrue(scheme.isBaseValid(CodeKind.HOUSEHOLD, "TXU000001"));
        // A bare household code is not a valid visit base.
        assertFalse(scheme.isBaseValid(CodeKind.VISIT, "TXU00000100"));
        // baseOf drops the counter and partOf returns one named part. A 12-character code does not
        // read as a visit, so its round part is null.
        assertEquals("TXU000001", scheme.baseOf(CodeKind.MEMBER, "TXU000001001"));
        assertEquals("TXU000001", scheme.partOf(CodeKind.MEMBER, "TXU000001001", CodeSource.LOCATION));
        assertEquals("007", scheme.partOf(CodeKind.VISIT, "TXU00000100007", CodeSource.ROUND));
        assertNull(scheme.partOf(CodeKind.VISIT, "TXU000001000", CodeSource.ROUND));
        // isUnder compares only the values given: round 7 matches, round 8 does not. USER is not a
        // part of visit codes, so it gives false.
        assertTrue(scheme.isUnder(CodeKind.VISIT, "TXU00000100007", new CodeValues().round(7)));
        assertFalse(scheme.isUnder(CodeKind.VISIT, "TXU00000100007", new CodeValues().round(8)));
        assertFalse(scheme.isUnder(CodeKind.VISIT, "TXU00000100007", CodeValues.of(CodeSource.USER, "PF1")));
        assertTrue(scheme.isLocationUnder("TXU000042", CodeValues.of(CodeSource.REGION, "TXU")));
        // A location code of the wrong length has no number, so the result is -1.
        assertEquals(42, scheme.locationNumber("TXU000042"));
        assertEquals(-1, scheme.locationNumber("TXU00042"));
        assertEquals("TXU", scheme.locationBaseOf("TXU000042"));
    }

    @Test
    void samplesAreBuiltFromTheRules() {
        CodeScheme scheme = CodeScheme.preset(CodeScheme.PRESET_STANDARD);
        // sample uses 1 for every number it is not given. TXU00000201002 splits into location
        // TXU000002, household 01 and round 002. TXU000001002-03 splits into member TXU000001002
        // and -03.
        assertEquals("TXU000001001", scheme.sample(CodeKind.MEMBER));
        assertEquals("TXU00000201002", scheme.sample(CodeKind.VISIT, 2, 1, 1, 2));
        assertEquals("TXU000001002-03", scheme.sample(CodeKind.PREGNANCY, 1, 2, 3, 0));
        // locationSample trims the area code before building on it. A scheme without a visit rule
        // gives an empty sample.
        assertEquals("ABC000001", scheme.locationSample(" ABC "));
        assertEquals("TXUPF1001", CodeScheme.preset(CodeScheme.PRESET_DEFAULT).locationSample());
        assertEquals("TXU000001-000", CodeScheme.preset(CodeScheme.PRESET_SIMPLE).sample(CodeKind.VISIT));
        assertEquals("", scheme.with(CodeKind.VISIT, null).sample(CodeKind.VISIT));
    }

    @Test
    void editedSchemesTellWhatChanged() {
        CodeScheme standard = CodeScheme.preset(CodeScheme.PRESET_STANDARD);
        // Changing one rule and removing another marks exactly those two kinds as changed and
        // drops the preset name. The member grows to 9 + 4 = 13, eight rules remain with region
        // first, and a preset compares equal to a fresh copy.
        CodeScheme edited = standard.with(CodeKind.MEMBER,
                standard.rule(CodeKind.MEMBER).withDigits(4)).with(CodeKind.TRACKING_LIST, null);
        assertEquals(EnumSet.of(CodeKind.MEMBER, CodeKind.TRACKING_LIST), edited.changedKinds(standard));
        assertNull(edited.presetName());
        assertEquals(13, edited.rule(CodeKind.MEMBER).length);
        assertFalse(edited.has(CodeKind.TRACKING_LIST));
        assertEquals(8, edited.rules().size());
        assertEquals(CodeKind.REGION, edited.rules().get(0).kind);
        assertEquals(standard.rules(), CodeScheme.preset(CodeScheme.PRESET_STANDARD).rules());

        // Without a location rule, a household built on the region takes the location role. Its
        // rule becomes the location rule, H + 3 + 4 = 8 characters, and the household becomes
        // location:8 with no digits, so a household code equals its location code.
        CodeScheme promoted = standard.with(CodeKind.LOCATION, null).with(CodeKind.HOUSEHOLD,
                CodeRule.of(CodeKind.HOUSEHOLD, "H", 4, 1, CodePart.of(CodeSource.REGION, 3)));
        assertEquals("prefix=H;parts=region:3;digits=4;start=1;length=8;check=off",
                promoted.rule(CodeKind.LOCATION).toString());
        assertEquals("prefix=;parts=location:8;digits=0;start=1;length=8;check=off",
                promoted.rule(CodeKind.HOUSEHOLD).toString());
    }
}
