/*
 * Gathers one string per code source into a map that chained calls fill in place, since each
 * setter returns this same instance; sources never set read back as null.
 */
package org.zendazo.hds.explorer.idgen;

import java.util.EnumMap;
import java.util.Map;

/**
 * What the parts read, gathered before a rule runs. Every source is optional.
 */
public final class CodeValues {

    private final Map<CodeSource, String> values = new EnumMap<>(CodeSource.class);

    public static CodeValues of(CodeSource source, String value) {
        return new CodeValues().with(source, value);
    }

    public CodeValues with(CodeSource source, String value) {
        // A second value for the same source replaces the first.
        this.values.put(source, value);
        return this;
    }

    public CodeValues round(long roundNumber) {
        // The round is stored as plain decimal text, so round(3) keeps "3" with no padding.
        return this.with(CodeSource.ROUND, String.valueOf(roundNumber));
    }

    public String get(CodeSource source) {
        return this.values.get(source);
    }
}
