package org.zendazo.hds.explorer.idgen;

/**
 * One piece of an identifier: a number of characters drawn from a source, or free text.
 */
public final class CodePart {

    /** The source, or {@link CodeSource#TEXT} for literal text. */
    public final CodeSource source;

    /**
     * Characters taken from the source, or the length of a literal, so that a rule's code length is known without
     * filling it first.
     */
    public final int length;

    /** The literal, for {@link CodeSource#TEXT} parts only. */
    public final String text;

    private CodePart(CodeSource source, int length, String text) {
        this.source = source;
        this.length = length;
        this.text = text;
    }

    public static CodePart of(CodeSource source, int length) {
        return new CodePart(source, length, null);
    }

    public static CodePart text(String text) {
        // The length of a literal is its own character count, so a rule's length adds up without
        // filling it; a null text throws here.
        return new CodePart(CodeSource.TEXT, text.length(), text);
    }

    /** The mnemonic form, so a rule can be shown and edited as text. */
    @Override
    public String toString() {
        // For example a region part of three gives "region:3" and a literal "-" gives "text:-".
        return source.code + ":" + (source == CodeSource.TEXT ? text : String.valueOf(length));
    }

    @Override
    public boolean equals(Object o) {
        // Equality goes through the mnemonic form, so two parts that print the same are equal.
        return (o instanceof CodePart) && this.toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }
}
