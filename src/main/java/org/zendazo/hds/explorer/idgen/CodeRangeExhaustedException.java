package org.zendazo.hds.explorer.idgen;

/**
 * No unused number is left under this base: the highest number is already issued, so the next one cannot be built.
 */
public class CodeRangeExhaustedException extends RuntimeException {

    /** The kind whose range runs out. */
    public final CodeKind kind;

    /** The fixed part of the codes that have run out. */
    public final String base;

    /** The highest number under that base. */
    public final long highest;

    public CodeRangeExhaustedException(CodeKind kind, String base, long highest) {
        // The message carries the kind, the base and the highest number, so the exhausted range
        // can be told apart from others.
        super("No " + kind.code + " number is left under '" + base + "': the highest, " + highest + ", is already issued");
        this.kind = kind;
        this.base = base;
        this.highest = highest;
    }
}
