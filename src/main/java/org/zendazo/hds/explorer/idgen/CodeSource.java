package org.zendazo.hds.explorer.idgen;

/**
 * Where the characters of a code part come from. The code names the source in the rule text.
 */
public enum CodeSource {

    /** The code of the region. */
    REGION("region"),

    /** The code of the location. */
    LOCATION("location"),

    /** The code of the user. */
    USER("user"),

    /** The code of the household. */
    HOUSEHOLD("household"),

    /** The code of a member. */
    MEMBER("member"),

    /** The round number. */
    ROUND("round"),

    /** Letters of a name. */
    NAME("name"),

    /** A literal, carried by the part itself. */
    TEXT("text");

    /** The code naming the source in the parameter text. */
    public final String code;

    CodeSource(String code) {
        this.code = code;
    }

    /**
     * Looks up the exact name used in rule text such as "region:3"; an unknown name gives null,
     * which the parser turns into an error.
     */
    public static CodeSource getFrom(String code) {
        for (CodeSource source : values()) {
            if (source.code.equals(code)) {
                return source;
            }
        }
        return null;
    }
}
