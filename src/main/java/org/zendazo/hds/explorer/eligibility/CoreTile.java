/*
 * Gives each hardcoded tile a write-handler string used to look it up, the sheet of subject it
 * belongs to, and a category label. CoreTileRules switches on these constants and compares a
 * tile's sheet with the subject's type. ofWriteHandler maps a handler string back to a tile, and
 * isVerbalAutopsyForm tests a form id against a fixed list.
 */
package org.zendazo.hds.explorer.eligibility;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The hardcoded round tiles, each bound to the {@code writeHandler} of its definition row (if any),
 * the sheet of subject it applies to, and its category.
 */
public enum CoreTile {
    MEMBER_ENUMERATION("MEMBER_ENUMERATION", Sheet.HOUSEHOLD, "MEMBERSHIP"),
    EXTERNAL_INMIGRATION("EXTERNAL_INMIGRATION", Sheet.HOUSEHOLD, "MIGRATION"),
    INMIGRATION("INMIGRATION", Sheet.HOUSEHOLD, "MIGRATION"),
    CHANGE_HEAD("CHANGE_HEAD", Sheet.HOUSEHOLD, "MEMBERSHIP"),
    CHANGE_PROXY_HEAD("CHANGE_PROXY_HEAD", Sheet.HOUSEHOLD, "HOUSEHOLD"),
    HOUSEHOLD_RELOCATION("HOUSEHOLD_RELOCATION", Sheet.HOUSEHOLD, "HOUSEHOLD"),
    HOUSEHOLD_CORRECTION("HOUSEHOLD_CORRECTION", Sheet.HOUSEHOLD, "HOUSEHOLD"),
    INCOMPLETE_VISIT("INCOMPLETE_VISIT", Sheet.MEMBER, "HOUSEHOLD"),
    PREGNANCY_REGISTRATION("PREGNANCY_REGISTRATION", Sheet.MEMBER, "PREGNANCY"),
    PREGNANCY_VISIT("PREGNANCY_VISIT", Sheet.MEMBER, "PREGNANCY"),
    PREGNANCY_OUTCOME("PREGNANCY_OUTCOME", Sheet.MEMBER, "PREGNANCY"),
    OUTMIGRATION("OUTMIGRATION", Sheet.MEMBER, "MIGRATION"),
    DEATH("DEATH", Sheet.MEMBER, "DEATH"),
    MARITAL_RELATIONSHIP("MARITAL_RELATIONSHIP", Sheet.MEMBER, "MEMBERSHIP"),
    MEMBER_CORRECTION("MEMBER_CORRECTION", Sheet.MEMBER, "MEMBERSHIP"),
    CHANGE_REGION_HEAD("CHANGE_REGION_HEAD", Sheet.MEMBER, "HOUSEHOLD"),
    MEMBER_UPDATE("MEMBER_UPDATE", Sheet.MEMBER, "MEMBERSHIP"),
    /**
     * SES and VERBAL_AUTOPSY have no write handler, so isCoreEvent is false for them and
     * ofWriteHandler never returns them.
     */
    SES(null, Sheet.HOUSEHOLD, "SOCIO_ECONOMIC"),
    VERBAL_AUTOPSY(null, Sheet.MEMBER, "DEATH"),
    /**
     * The handler "LOCATION" differs from the constant's name, so
     * ofWriteHandler("LOCATION_CORRECTION") returns null and ofWriteHandler("location") returns
     * this tile.
     */
    LOCATION_CORRECTION("LOCATION", Sheet.HOUSEHOLD, "HOUSEHOLD");

    public enum Sheet { HOUSEHOLD, MEMBER }

    /**
     * The list cannot be modified, and isVerbalAutopsyForm matches ids case-sensitively, so "VA"
     * is not a verbal autopsy form.
     */
    public static final List<String> VERBAL_AUTOPSY_FORM_IDS = Collections.unmodifiableList(
            Arrays.asList("va", "va_general", "va_adult", "va_child", "va_neonate"));

    public final String writeHandler;
    public final Sheet sheet;
    public final String category;

    CoreTile(String writeHandler, Sheet sheet, String category) {
        this.writeHandler = writeHandler;
        this.sheet = sheet;
        this.category = category;
    }

    /** True when the tile is bound to a write handler. */
    public boolean isCoreEvent() {
        return writeHandler != null;
    }

    public static boolean isVerbalAutopsyForm(String formId) {
        return formId != null && VERBAL_AUTOPSY_FORM_IDS.contains(formId);
    }

    public static CoreTile ofWriteHandler(String writeHandler) {
        if (writeHandler == null) {
            return null;
        }
        for (CoreTile tile : values()) {
            // The match ignores case and returns the first tile in declaration order, e.g. "death"
            // gives DEATH. equalsIgnoreCase(null) is false, so tiles without a handler never
            // match.
            if (writeHandler.equalsIgnoreCase(tile.writeHandler)) {
                return tile;
            }
        }
        return null;
    }
}
