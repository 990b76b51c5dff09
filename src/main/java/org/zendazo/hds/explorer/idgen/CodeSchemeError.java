package org.zendazo.hds.explorer.idgen;

import java.util.Arrays;
import java.util.List;

/**
 * One thing wrong with a definition of the scheme: a key naming what is wrong and the arguments that go with it.
 */
public final class CodeSchemeError {

    /** The kind whose rule is wrong, null for errors of the definition as a whole. */
    public final CodeKind kind;

    /** Which rule was broken. */
    public final String key;

    /** Values that go with the key. */
    public final List<Object> args;

    public CodeSchemeError(CodeKind kind, String key, Object... args) {
        this.kind = kind;
        this.key = key;
        // The arguments are kept in the order given, as a fixed-size list backed by the array.
        this.args = Arrays.asList(args);
    }

    @Override
    public String toString() {
        // Errors of the definition as a whole have no kind and print as "scheme".
        return (kind == null ? "scheme" : kind.code) + ": " + key + " " + args;
    }
}
