package org.zendazo.hds.explorer.idgen;

/**
 * A kind of identity that gets a code.
 */
public enum CodeKind {

    /**
     * Arguments are the parameter key, whether the code ends in a number, and whether its
     * definition may be absent; only LOCATION may be absent.
     */
    REGION("region", false, false),
    LOCATION("location", true, true),
    HOUSEHOLD("household", true, false),
    MEMBER("member", true, false),
    VISIT("visit", false, false),
    PREGNANCY("pregnancy", true, false),
    USER("user", false, false),
    MODULE("module", true, false),
    TRACKING_LIST("trackinglist", true, false);

    /** Prefix of the parameters that configure these rules. */
    public static final String PARAM_PREFIX = "hds.explorer.id.";

    /** The key of the kind in the parameter name. */
    public final String code;

    /** Whether the kind's code is numbered. */
    public final boolean numbered;

    /** Whether a definition may be missing. */
    public final boolean optional;

    CodeKind(String code, boolean numbered, boolean optional) {
        this.code = code;
        this.numbered = numbered;
        this.optional = optional;
    }

    /** Name of the parameter holding this kind's rule. */
    public String paramName() {
        // For example MEMBER reads its rule from "hds.explorer.id.member".
        return PARAM_PREFIX + this.code;
    }

    /**
     * Matches the exact, case-sensitive key used in parameter names; an unknown or null code gives
     * null rather than an exception.
     */
    public static CodeKind getFrom(String code) {
        for (CodeKind kind : values()) {
            if (kind.code.equals(code)) {
                return kind;
            }
        }
        return null;
    }
}
