package org.zendazo.hds.explorer.idgen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * The definition of how every identifier in the system is built.
 *
 * <p>A scheme is a set of {@link CodeRule rules} keyed by {@link CodeKind}.</p>
 *
 * <p>Pure: no persistence, no Android dependency. Its rules do not change once built.</p>
 */
public final class CodeScheme {

    public static final int MIN_DIGITS = 1;
    public static final int MAX_DIGITS = 9;
    public static final int MIN_NAME_LENGTH = 2;
    public static final int MAX_NAME_LENGTH = 6;
    public static final int MIN_PART_LENGTH = 1;
    public static final int MAX_PART_LENGTH = 30;
    public static final int MAX_PREFIX_LENGTH = 6;
    /** The longest code a rule may produce. */
    public static final int MAX_LENGTH = 40;

    /** The presets a site can choose by name. */
    public static final String PRESET_DEFAULT = "default";
    public static final String PRESET_SIMPLE = "simple";
    public static final String PRESET_COMPOUND = "compound";
    public static final String PRESET_STANDARD = "standard";
    public static final String PRESET_LOCATION = "location";

    /** An older name for the standard preset, still accepted by {@link #preset}. */
    public static final String PRESET_STANDARD_LEGACY_KEY = "site";

    /** Another name for the standard preset. */
    public static final String PRESET_NEW = PRESET_STANDARD;

    private static final String TEXT_PATTERN = "^[A-Z0-9-]*$";

    /** Which sources a kind may be built from. */
    private static final Map<CodeKind, Set<CodeSource>> ALLOWED = new EnumMap<CodeKind, Set<CodeSource>>(CodeKind.class);
    static {
        ALLOWED.put(CodeKind.REGION, EnumSet.of(CodeSource.NAME));
        ALLOWED.put(CodeKind.LOCATION, EnumSet.of(CodeSource.REGION, CodeSource.USER, CodeSource.TEXT));
        ALLOWED.put(CodeKind.HOUSEHOLD, EnumSet.of(CodeSource.REGION, CodeSource.LOCATION, CodeSource.USER, CodeSource.TEXT));
        ALLOWED.put(CodeKind.MEMBER, EnumSet.of(CodeSource.HOUSEHOLD, CodeSource.LOCATION, CodeSource.TEXT));
        ALLOWED.put(CodeKind.VISIT, EnumSet.of(CodeSource.HOUSEHOLD, CodeSource.ROUND, CodeSource.TEXT));
        ALLOWED.put(CodeKind.PREGNANCY, EnumSet.of(CodeSource.MEMBER, CodeSource.TEXT));
        ALLOWED.put(CodeKind.USER, EnumSet.of(CodeSource.NAME));
        ALLOWED.put(CodeKind.MODULE, EnumSet.of(CodeSource.TEXT));
        ALLOWED.put(CodeKind.TRACKING_LIST, EnumSet.of(CodeSource.TEXT));
    }

    /** Sources a kind cannot work without. */
    private static final Map<CodeKind, Set<CodeSource>> REQUIRED = new EnumMap<CodeKind, Set<CodeSource>>(CodeKind.class);
    static {
        REQUIRED.put(CodeKind.REGION, EnumSet.of(CodeSource.NAME));
        REQUIRED.put(CodeKind.LOCATION, EnumSet.of(CodeSource.REGION));
        REQUIRED.put(CodeKind.HOUSEHOLD, EnumSet.noneOf(CodeSource.class));
        REQUIRED.put(CodeKind.MEMBER, EnumSet.noneOf(CodeSource.class));
        REQUIRED.put(CodeKind.VISIT, EnumSet.of(CodeSource.HOUSEHOLD, CodeSource.ROUND));
        REQUIRED.put(CodeKind.PREGNANCY, EnumSet.of(CodeSource.MEMBER));
        REQUIRED.put(CodeKind.USER, EnumSet.of(CodeSource.NAME));
        REQUIRED.put(CodeKind.MODULE, EnumSet.noneOf(CodeSource.class));
        REQUIRED.put(CodeKind.TRACKING_LIST, EnumSet.noneOf(CodeSource.class));
    }

    private final Map<CodeKind, CodeRule> rules = new EnumMap<CodeKind, CodeRule>(CodeKind.class);
    private final Map<CodeKind, Pattern> patterns = new EnumMap<CodeKind, Pattern>(CodeKind.class);

    public CodeScheme(Collection<CodeRule> coded) {
        for (CodeRule r : coded) {
            rules.put(r.kind, r);
        }

        /*
         * A scheme with a household rule but no location rule numbers its
         * places as households: that rule becomes the location rule, and the
         * household takes the location's code with no digits of its own.
         */
        CodeRule household = rules.get(CodeKind.HOUSEHOLD);
        // The household rule is promoted only when it does not already draw from the location. A
        // household built from the location with no location rule is left as it is, and validate
        // reports it.
        if (household != null && !rules.containsKey(CodeKind.LOCATION) && !household.has(CodeSource.LOCATION)) {
            // The household spec is reparsed as a location rule, so places keep the household's
            // digits and shape. For example, region 3 + 6 digits becomes a 9-character location,
            // and the household becomes that location code alone.
            rules.put(CodeKind.LOCATION, CodeRule.parse(CodeKind.LOCATION, household.toString()));
            rules.put(CodeKind.HOUSEHOLD, sameAsLocation(household.computedLength()));
        }
    }

    /**
     * The household has no prefix, no digits of its own and a single location part. This is the
     * only shape validate accepts for a digit-less household ("location.only").
     */
    private static CodeRule sameAsLocation(int locationLength) {
        return CodeRule.of(CodeKind.HOUSEHOLD, "", 0, 1, CodePart.of(CodeSource.LOCATION, locationLength));
    }

    public static List<String> presetNames() {
        return Arrays.asList(PRESET_DEFAULT, PRESET_SIMPLE, PRESET_COMPOUND, PRESET_STANDARD, PRESET_LOCATION);
    }

    /**
     * A named scheme, or null for a name that is not a preset.
     */
    public static CodeScheme preset(String name) {
        // The older key is mapped before matching, so "site" builds the standard preset but
        // presetName never returns it.
        if (PRESET_STANDARD_LEGACY_KEY.equals(name)) {
            name = PRESET_STANDARD;
        }

        List<CodeRule> r = new ArrayList<CodeRule>();
        r.add(CodeRule.of(CodeKind.REGION, "", 0, 1, CodePart.of(CodeSource.NAME, 3)));
        r.add(CodeRule.of(CodeKind.USER, "", 0, 1, CodePart.of(CodeSource.NAME, 3)));
        r.add(CodeRule.of(CodeKind.MODULE, "MX-", 3, 1));
        r.add(CodeRule.of(CodeKind.TRACKING_LIST, "TR-", 6, 1));

        // These sizes must equal the computed length of the household and member rules added
        // below. Otherwise validate reports "part.length.mismatch" for the visit and pregnancy
        // parts that contain them.
        int householdIdSize;
        int memberIdSize;

        if (PRESET_DEFAULT.equals(name)) {
            // Region 3 + user 3 + 3 digits makes a 9-character location, which the household
            // reuses and the member extends to 9 + 3 = 12.
            r.add(CodeRule.of(CodeKind.LOCATION, "", 3, 1, CodePart.of(CodeSource.REGION, 3), CodePart.of(CodeSource.USER, 3)));
            r.add(sameAsLocation(9));
            r.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.HOUSEHOLD, 9)));
            householdIdSize = 9;
            memberIdSize = 12;

        } else if (PRESET_SIMPLE.equals(name)) {
            r.add(CodeRule.of(CodeKind.LOCATION, "", 6, 1, CodePart.of(CodeSource.REGION, 3)));
            r.add(sameAsLocation(9));
            r.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.HOUSEHOLD, 9)));
            householdIdSize = 9;
            memberIdSize = 12;

        } else if (PRESET_COMPOUND.equals(name)) {
            // Region 3 + 6 digits is 9, the household adds 3 to make 12, and the member adds 3
            // more to make 15.
            r.add(CodeRule.of(CodeKind.LOCATION, "", 6, 1, CodePart.of(CodeSource.REGION, 3)));
            r.add(CodeRule.of(CodeKind.HOUSEHOLD, "", 3, 1, CodePart.of(CodeSource.LOCATION, 9)));
            r.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.HOUSEHOLD, 12)));
            householdIdSize = 12;
            memberIdSize = 15;

        } else if (PRESET_STANDARD.equals(name)) {
            r.add(CodeRule.of(CodeKind.LOCATION, "", 6, 1, CodePart.of(CodeSource.REGION, 3)));
            // The household adds two digits to the 9-character location, giving 11. The member is
            // built from the location, not the household, so it stays at 9 + 3 = 12 and differs
            // from the household only by length.
            r.add(CodeRule.of(CodeKind.HOUSEHOLD, "", 2, 0, CodePart.of(CodeSource.LOCATION, 9)));
            r.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.LOCATION, 9)));
            householdIdSize = 11;
            memberIdSize = 12;

        } else if (PRESET_LOCATION.equals(name)) {
            r.add(CodeRule.of(CodeKind.LOCATION, "", 6, 1, CodePart.of(CodeSource.REGION, 3)));
            r.add(sameAsLocation(9));
            r.add(CodeRule.of(CodeKind.MEMBER, "", 3, 1, CodePart.of(CodeSource.HOUSEHOLD, 9)));
            householdIdSize = 9;
            memberIdSize = 12;

        } else {
            return null;
        }

        // Only the standard and location presets join the round straight onto the household code.
        // Under the standard preset that gives 11 + 3 = 14 characters; under the default preset
        // the "-" gives 9 + 1 + 3 = 13.
        if (PRESET_STANDARD.equals(name) || PRESET_LOCATION.equals(name)) {
            /* No separator between the household and the round. */
            r.add(CodeRule.of(CodeKind.VISIT, "", 0, 1, CodePart.of(CodeSource.HOUSEHOLD, householdIdSize), CodePart.of(CodeSource.ROUND, 3)));
        } else {
            r.add(CodeRule.of(CodeKind.VISIT, "", 0, 1, CodePart.of(CodeSource.HOUSEHOLD, householdIdSize), CodePart.text("-"), CodePart.of(CodeSource.ROUND, 3)));
        }

        // Every preset ends its pregnancy rule with a "-" after the member code, so a pregnancy
        // code is the member code, a dash and two digits. Under the default preset that is 12 + 1
        // + 2 = 15 characters.
        r.add(CodeRule.of(CodeKind.PREGNANCY, "", 2, 1, CodePart.of(CodeSource.MEMBER, memberIdSize), CodePart.text("-")));

        return new CodeScheme(r);
    }

    /** The preset this scheme is, or null where it was tailored by hand. */
    public String presetName() {
        for (String name : presetNames()) {
            // Each listed name yields a scheme, so preset(name) is never null here. A scheme
            // matches only when every rule, including the promoted location rule, is equal.
            if (preset(name).rules.equals(rules)) {
                return name;
            }
        }
        return null;
    }

    /**
     * The scheme described by the parameters, or the standard preset where
     * none of them is set.
     */
    public static CodeScheme fromParams(Map<String, String> params) {
        List<CodeRule> r = new ArrayList<CodeRule>();
        for (CodeKind kind : CodeKind.values()) {
            String spec = params == null ? null : params.get(kind.paramName());
            if (spec != null && !spec.trim().isEmpty()) {
                r.add(CodeRule.parse(kind, spec));
            }
        }
        // An empty or null parameter map, or one where every entry is blank, falls back to the
        // standard preset instead of producing an empty scheme.
        return r.isEmpty() ? preset(PRESET_STANDARD) : new CodeScheme(r);
    }

    /**
     * The scheme described by the parameters, or the standard preset where
     * they cannot be parsed or do not validate.
     */
    public static CodeScheme fromParamsOrDefault(Map<String, String> params) {
        try {
            CodeScheme scheme = fromParams(params);
            // A scheme that parses but fails validation is replaced by the standard preset as a
            // whole, never merged with it.
            return scheme.validate().isEmpty() ? scheme : preset(PRESET_STANDARD);
        } catch (IllegalArgumentException e) {
            return preset(PRESET_STANDARD);
        }
    }

    public Map<String, String> toParams() {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (CodeKind kind : CodeKind.values()) {
            CodeRule r = rules.get(kind);
            params.put(kind.paramName(), r == null ? "" : r.toString());
        }

        /*
         * A household that takes the location's code is written as the
         * household rule itself, with the location rule left empty.
         */
        if (householdTakesLocationId() && has(CodeKind.LOCATION)) {
            params.put(CodeKind.LOCATION.paramName(), "");
            params.put(CodeKind.HOUSEHOLD.paramName(), CodeRule.parse(CodeKind.HOUSEHOLD, rules.get(CodeKind.LOCATION).toString()).toString());
        }

        return params;
    }

    public CodeRule rule(CodeKind kind) {
        return rules.get(kind);
    }

    public boolean has(CodeKind kind) {
        return rules.containsKey(kind);
    }

    /** The scheme with one kind replaced. Passing null removes the kind. */
    public CodeScheme with(CodeKind kind, CodeRule rule) {
        Map<CodeKind, CodeRule> changed = new EnumMap<CodeKind, CodeRule>(rules);
        if (rule == null) {
            changed.remove(kind);
        } else {
            changed.put(kind, rule);
        }
        // Rebuilding through the constructor applies the household-to-location promotion again
        // when the new rules call for it.
        return new CodeScheme(changed.values());
    }

    /** The kinds whose rules differ between the two schemes. */
    public Set<CodeKind> changedKinds(CodeScheme other) {
        Set<CodeKind> changed = EnumSet.noneOf(CodeKind.class);
        for (CodeKind kind : CodeKind.values()) {
            CodeRule a = rules.get(kind);
            CodeRule b = other.rules.get(kind);
            // A kind present in only one scheme counts as changed.
            if (a == null ? b != null : !a.equals(b)) {
                changed.add(kind);
            }
        }
        return changed;
    }

    /**
     * The kind that numbers places: the location, or the household where the
     * scheme has no location rule.
     */
    public CodeKind locationKind() {
        return has(CodeKind.LOCATION) ? CodeKind.LOCATION : CodeKind.HOUSEHOLD;
    }

    /** Whether the household carries the location's code and has no digits of its own. */
    public boolean householdTakesLocationId() {
        CodeRule household = rules.get(CodeKind.HOUSEHOLD);
        return household != null && household.digits == 0;
    }

    /** The kind whose sequence assigned this kind's number. */
    private CodeKind numberedAs(CodeKind kind) {
        return kind == CodeKind.HOUSEHOLD && householdTakesLocationId() ? CodeKind.LOCATION : kind;
    }

    /**
     * Whether places are numbered within their region alone, without a worker.
     */
    public boolean locationNumberedByArea() {
        CodeRule location = rules.get(locationKind());
        return location != null && location.has(CodeSource.REGION) && !location.has(CodeSource.USER);
    }

    /**
     * Whether places are numbered within their region and worker.
     */
    public boolean locationNumberedByWorker() {
        CodeRule location = rules.get(locationKind());
        return location != null && location.has(CodeSource.REGION) && location.has(CodeSource.USER);
    }

    /**
     * Whether the place's code includes its region, with or without a worker.
     */
    public boolean locationNumberRemembered() {
        return locationNumberedByArea() || locationNumberedByWorker();
    }

    public String locationBaseOf(String code) {
        return baseOf(locationKind(), code);
    }

    public boolean isLocationValid(String code) {
        return isValid(locationKind(), code);
    }

    public String locationBase(CodeValues values) {
        return base(locationKind(), values);
    }

    public boolean isLocationUnder(String code, CodeValues values) {
        return isUnder(locationKind(), code, values);
    }

    /** The place's number as it stands in a code, or -1 for an invalid code. */
    public long locationNumber(String code) {
        CodeRule location = rules.get(locationKind());
        // The number is the last digits characters of a code that has already passed the shape
        // check, so parseLong sees only digits.
        return location == null || !isLocationValid(code) ? -1 : Long.parseLong(code.substring(code.length() - location.digits));
    }

    /** A sample code for the kind of place the scheme defines. */
    public String locationSample() {
        return sample(locationKind());
    }

    /**
     * A sample place code with the given area code standing where the sample
     * region code would be.
     */
    public String locationSample(String areaCode) {
        String sample = locationSample();
        CodeRule location = rules.get(locationKind());

        // A blank area code, or a place code without a region, leaves the sample unchanged.
        if (location == null || areaCode == null || areaCode.trim().isEmpty() || !location.has(CodeSource.REGION)) {
            return sample;
        }

        String regionSample = sample(CodeKind.REGION);
        // The search begins after the prefix, so a prefix that happens to contain the sample
        // region text is not replaced. Only the first occurrence after it is swapped.
        int at = regionSample.isEmpty() ? -1 : sample.indexOf(regionSample, location.prefix.length());

        return at < 0 ? sample : sample.substring(0, at) + areaCode.trim() + sample.substring(at + regionSample.length());
    }

    /** The kind of code a source draws from. */
    private CodeKind referenced(CodeSource source) {
        switch (source) {
            case REGION:    return CodeKind.REGION;
            case LOCATION:  return CodeKind.LOCATION;
            case USER:      return CodeKind.USER;
            case HOUSEHOLD: return CodeKind.HOUSEHOLD;
            case MEMBER:    return CodeKind.MEMBER;
            default:        return null;
        }
    }

    // --- validation --------------------------------------------------------

    /**
     * Everything that keeps the scheme from generating or checking codes.
     */
    public List<CodeSchemeError> validate() {
        List<CodeSchemeError> found = new ArrayList<CodeSchemeError>();

        for (CodeKind kind : CodeKind.values()) {
            CodeRule r = rules.get(kind);

            if (r == null) {
                if (!kind.optional) {
                    found.add(new CodeSchemeError(kind, "missing"));
                }
                continue;
            }

            if (!r.prefix.matches(TEXT_PATTERN)) {
                found.add(new CodeSchemeError(kind, "prefix.characters", r.prefix));
            }
            if (r.prefix.length() > MAX_PREFIX_LENGTH) {
                found.add(new CodeSchemeError(kind, "prefix.length", MAX_PREFIX_LENGTH));
            }

            Set<CodeSource> seen = new HashSet<CodeSource>();
            for (CodePart part : r.parts) {

                if (!ALLOWED.get(kind).contains(part.source)) {
                    found.add(new CodeSchemeError(kind, "part.not.allowed", part.source.code));
                    // The remaining checks are skipped for a part the kind may not use, so one bad
                    // part yields a single error.
                    continue;
                }

                // TEXT may repeat, since separators can appear more than once; any other source
                // may appear only once, because partOf and offsetOf locate a source by a single
                // position.
                if (part.source != CodeSource.TEXT && !seen.add(part.source)) {
                    found.add(new CodeSchemeError(kind, "part.repeated", part.source.code));
                }

                if (part.source == CodeSource.TEXT) {
                    if (part.text.isEmpty() || !part.text.matches(TEXT_PATTERN)) {
                        found.add(new CodeSchemeError(kind, "prefix.characters", part.text));
                    }
                } else if (part.source == CodeSource.NAME) {
                    if (part.length < MIN_NAME_LENGTH || part.length > MAX_NAME_LENGTH) {
                        found.add(new CodeSchemeError(kind, "part.length", part.source.code, MIN_NAME_LENGTH, MAX_NAME_LENGTH));
                    }
                } else if (part.length < MIN_PART_LENGTH || part.length > MAX_PART_LENGTH) {
                    found.add(new CodeSchemeError(kind, "part.length", part.source.code, MIN_PART_LENGTH, MAX_PART_LENGTH));
                }

                /*
                 * A part drawn from another kind contains that kind's code,
                 * and so must be as long as that code.
                 */
                CodeKind reused = referenced(part.source);
                CodeRule contained = reused == null ? null : rules.get(reused);
                // Example: a visit part of 9 drawn from an 11-character household is reported with
                // both lengths.
                if (contained != null && contained.computedLength() != part.length) {
                    found.add(new CodeSchemeError(kind, "part.length.mismatch", part.source.code, part.length, reused.code, contained.computedLength()));
                }
            }

            for (CodeSource source : REQUIRED.get(kind)) {
                if (!r.has(source)) {
                    found.add(new CodeSchemeError(kind, "part.required", source.code));
                }
            }

            /*
             * A member needs a household or a location; a household needs the
             * location, or the region where the scheme has no location rule.
             */
            if (kind == CodeKind.MEMBER && !r.has(CodeSource.HOUSEHOLD) && !r.has(CodeSource.LOCATION)) {
                found.add(new CodeSchemeError(kind, "part.required", CodeSource.HOUSEHOLD.code));
            }
            // Without a location rule, the household itself numbers places, so it must carry the
            // region instead of the location.
            if (kind == CodeKind.HOUSEHOLD && !r.has(has(CodeKind.LOCATION) ? CodeSource.LOCATION : CodeSource.REGION)) {
                found.add(new CodeSchemeError(kind, "part.required", (has(CodeKind.LOCATION) ? CodeSource.LOCATION : CodeSource.REGION).code));
            }

            /*
             * Where the household takes the location's code, a member may not
             * be built from the location.
             */
            if (kind == CodeKind.MEMBER && r.has(CodeSource.LOCATION) && householdTakesLocationId()) {
                found.add(new CodeSchemeError(kind, "part.not.allowed", CodeSource.LOCATION.code));
            }

            /* Only a scheme with a location rule may draw from the location. */
            if (kind != CodeKind.LOCATION && r.has(CodeSource.LOCATION) && !has(CodeKind.LOCATION)) {
                found.add(new CodeSchemeError(kind, "part.not.allowed", CodeSource.LOCATION.code));
            }

            if ((kind == CodeKind.REGION || kind == CodeKind.USER) && r.parts.size() != 1) {
                found.add(new CodeSchemeError(kind, "name.only"));
            }

            /* A household without digits is the location's code alone. */
            boolean same = kind == CodeKind.HOUSEHOLD && r.digits == 0;
            if (same && (!r.prefix.isEmpty() || r.parts.size() != 1 || !r.has(CodeSource.LOCATION))) {
                found.add(new CodeSchemeError(kind, "location.only"));
            }

            // A digit-less household is exempt from the digit range, and kinds that are not
            // numbered must have no digits at all.
            if (kind.numbered && !same) {
                if (r.digits < MIN_DIGITS || r.digits > MAX_DIGITS) {
                    found.add(new CodeSchemeError(kind, "digits.range", MIN_DIGITS, MAX_DIGITS));
                }
                if (r.start != 0 && r.start != 1) {
                    found.add(new CodeSchemeError(kind, "start.range"));
                }
            } else if (r.digits != 0) {
                found.add(new CodeSchemeError(kind, "digits.none"));
            }

            if (r.length != r.computedLength()) {
                found.add(new CodeSchemeError(kind, "length.mismatch", r.length, r.computedLength()));
            }
            if (r.computedLength() > MAX_LENGTH) {
                found.add(new CodeSchemeError(kind, "length.max", MAX_LENGTH));
            }

            if (r.checkDigit) {
                found.add(new CodeSchemeError(kind, "check.not.available"));
            }
        }

        /* Household and member codes must be told apart by their shape. */
        if (found.isEmpty() && regex(CodeKind.HOUSEHOLD).equals(regex(CodeKind.MEMBER))) {
            // With equal patterns, a code could be read as either a household or a member, and
            // isValid could not tell them apart.
            found.add(new CodeSchemeError(CodeKind.MEMBER, "same.shape", CodeKind.HOUSEHOLD.code));
        }

        return found;
    }

    /**
     * The shape of a kind's code as a regular expression. Parts drawn from
     * another kind with a rule are spelled out by that kind's own shape.
     */
    private String regex(CodeKind kind) {
        CodeRule r = rules.get(kind);
        if (r == null) {
            // This is a pattern that can never match, so a kind without a rule validates no code.
            return "(?!)";
        }

        StringBuilder re = new StringBuilder(Pattern.quote(r.prefix));

        for (CodePart part : r.parts) {
            CodeKind reused = referenced(part.source);
            if (part.source == CodeSource.TEXT) {
                re.append(Pattern.quote(part.text));
            } else if (part.source == CodeSource.ROUND) {
                re.append("[0-9]{").append(part.length).append("}");
            } else if (reused != null && rules.containsKey(reused)) {
                // A reused kind is spelled out by its own pattern, recursively, so a contained
                // code must itself be valid rather than just the right length.
                re.append(regex(reused));
            } else {
                // A name or a source whose kind has no rule is matched only by its length of
                // uppercase letters and digits.
                re.append("[A-Z0-9]{").append(part.length).append("}");
            }
        }

        if (r.digits > 0) {
            re.append("[0-9]{").append(r.digits).append("}");
        }

        return re.toString();
    }

    /**
     * Whether a code has the shape of the given kind. Each kind's pattern is
     * compiled once and then reused.
     */
    public boolean isValid(CodeKind kind, String code) {
        if (code == null || code.trim().isEmpty()) {
            return false;
        }

        Pattern pattern = patterns.get(kind);
        // The cache is kept for the life of the scheme. Rules never change after construction, so
        // a compiled pattern stays correct.
        if (pattern == null) {
            pattern = Pattern.compile("^" + regex(kind) + "$");
            patterns.put(kind, pattern);
        }

        return pattern.matcher(code).matches();
    }

    /** Whether a base followed by the kind's digits makes a valid code. */
    public boolean isBaseValid(CodeKind kind, String base) {
        kind = numberedAs(kind);
        CodeRule r = rules.get(kind);
        if (r == null || base == null || r.digits == 0) {
            return false;
        }

        /* Zeros stand in for the number. */
        StringBuilder code = new StringBuilder(base);
        for (int i = 0; i < r.digits; i++) {
            code.append('0');
        }

        return isValid(kind, code.toString());
    }

    // --- generation --------------------------------------------------------

    /**
     * The part of the code before its number, from the entered values, or null
     * while the values lack what the base is built from.
     *
     * <p>A round is zero-padded to the length of its part.</p>
     */
    public String base(CodeKind kind, CodeValues values) {
        kind = numberedAs(kind);
        CodeRule r = rules.get(kind);
        if (r == null) {
            return null;
        }

        StringBuilder base = new StringBuilder(r.prefix);
        for (CodePart part : r.parts) {
            if (part.source == CodeSource.TEXT) {
                base.append(part.text);
                continue;
            }
            String value = values == null ? null : values.get(part.source);
            if (value == null || value.trim().isEmpty()) {
                return null;
            }

            if (part.source == CodeSource.ROUND) {
                /* A round too long for its part cannot be encoded. */
                String round = pad(Long.parseLong(value.trim()), part.length);
                if (round.length() > part.length) {
                    // The reported maximum comes from a throwaway rule with as many digits as the
                    // round part.
                    throw new CodeRangeExhaustedException(kind, base.toString(), CodeRule.of(kind, "", part.length, 1).maxNumber());
                }
                base.append(round);
            } else {
                base.append(value);
            }
        }
        return base.toString();
    }

    /**
     * The full code assigned under one base, continuing after the highest
     * number found in the given set and the highest already issued.
     *
     * @param existing      every code already assigned to this kind
     * @param highestIssued the highest number already issued, or -1 for none
     */
    public String next(CodeKind kind, String base, Collection<String> existing, long highestIssued) {
        kind = numberedAs(kind);
        CodeRule r = rules.get(kind);
        if (r == null || base == null || base.trim().isEmpty()) {
            return null;
        }
        if (r.digits == 0) {
            /* The kind shares its parent's number and has none of its own. */
            return base;
        }

        // The counter passed in and the codes found are combined, so a number is never reused even
        // when one of the two sources is behind. Example: with highest 41, start 1 and 3 digits,
        // the code is base + "042".
        long highest = Math.max(highestIssued, highest(kind, base, existing));
        // With nothing issued under this base, numbering begins at the rule's start, 0 or 1.
        long number = highest < 0 ? r.start : highest + 1;
        if (number > r.maxNumber()) {
            throw new CodeRangeExhaustedException(kind, base, r.maxNumber());
        }

        return base + pad(number, r.digits);
    }

    public String next(CodeKind kind, String base, Collection<String> existing) {
        return next(kind, base, existing, -1);
    }

    /**
     * The next location's code under the base.
     *
     * <p>Where places are numbered by their region alone, only the highest
     * issued number counts toward the highest; otherwise the existing codes
     * count as well.</p>
     *
     * @param highestIssued the highest number already issued, or -1 for none
     */
    public String nextLocation(String base, Collection<String> existing, long highestIssued, String reserved) {
        CodeKind kind = locationKind();
        CodeRule r = rules.get(kind);
        if (r == null || base == null || base.trim().isEmpty()) {
            return null;
        }

        // When places are numbered by region alone, existing codes under the base do not raise the
        // highest. The issued counter and the reserved set decide instead, and the existing
        // numbers are still passed so taken ones can be avoided.
        long highest = locationNumberedByArea() ? highestIssued : Math.max(highestIssued, highest(kind, base, existing));
        long number = new LocationNumbers(highest, reserved).next(r.start, new HashSet<Long>(numbers(kind, base, existing)));

        if (number > r.maxNumber()) {
            throw new CodeRangeExhaustedException(kind, base, r.maxNumber());
        }

        return base + pad(number, r.digits);
    }

    /**
     * The household under a location, remembering that a digit-less household
     * carries the location's code instead of one of its own.
     */
    public String nextHousehold(CodeValues values, Collection<String> existing) {
        String locationCode = values == null ? null : values.get(CodeSource.LOCATION);
        if (locationCode == null || locationCode.trim().isEmpty()) {
            return null;
        }

        // A digit-less household never gets a number: its code is the location code as given.
        if (householdTakesLocationId()) {
            return locationCode;
        }

        return next(CodeKind.HOUSEHOLD, base(CodeKind.HOUSEHOLD, values), existing);
    }

    /** The highest number among the given codes that carry this base, or -1. */
    public long highest(CodeKind kind, String base, Collection<String> existing) {
        long highest = -1;
        for (long number : numbers(kind, base, existing)) {
            highest = Math.max(highest, number);
        }
        return highest;
    }

    /**
     * Every number among the given codes that carry this base.
     */
    public List<Long> numbers(CodeKind kind, String base, Collection<String> existing) {
        kind = numberedAs(kind);
        CodeRule r = rules.get(kind);
        List<Long> numbers = new ArrayList<Long>();
        if (r == null || base == null || existing == null) {
            return numbers;
        }

        for (String code : existing) {
            // Only codes exactly one number-width longer than the base and starting with it are
            // counted. Codes under a longer base that shares these characters are excluded by the
            // length check.
            if (code == null || code.length() != base.length() + r.digits || !code.startsWith(base)) {
                continue;
            }
            String tail = code.substring(base.length());
            // A non-numeric tail is skipped, so stray codes with the right length do not break
            // numbering.
            if (tail.matches("[0-9]+")) {
                numbers.add(Long.parseLong(tail));
            }
        }
        return numbers;
    }

    /**
     * The code for a region, from its name and the codes that already exist.
     */
    public String areaCode(String shortName, Collection<String> existing) {
        CodeRule r = rules.get(CodeKind.REGION);
        return NameCodes.areaCode(r.prefix, shortName, r.part(CodeSource.NAME).length, existing);
    }

    /**
     * The code for a user, from their user name and personal names.
     */
    public String userCode(String username, String firstName, String lastName, Collection<String> existing) {
        CodeRule r = rules.get(CodeKind.USER);
        return NameCodes.userCode(r.prefix, username, firstName, lastName, r.part(CodeSource.NAME).length, existing);
    }

    // --- matching ----------------------------------------------------------

    /**
     * The part of a code before its number. Returned unchanged where the code
     * is no longer than the number's digits.
     */
    public String baseOf(CodeKind kind, String code) {
        kind = numberedAs(kind);
        CodeRule r = rules.get(kind);
        // A code no longer than the digits has no base to strip and is returned as given.
        if (r == null || code == null || code.length() <= r.digits) {
            return code;
        }

        return code.substring(0, code.length() - r.digits);
    }

    /**
     * The part of a code that one of its sources makes up, or null where the
     * code is not long enough to carry it.
     */
    public String partOf(CodeKind kind, String code, CodeSource source) {
        CodeRule r = rules.get(kind);
        int offset = r == null ? -1 : r.offsetOf(source);
        if (offset < 0 || code == null) {
            return null;
        }

        int end = offset + r.part(source).length;
        // Only the source's position within the rule is used, not the code's shape. A short code
        // gives null instead of a partial part.
        return code.length() < end ? null : code.substring(offset, end);
    }

    /**
     * Whether a code carries every part the given values supply, with at
     * least one part compared.
     */
    public boolean isUnder(CodeKind kind, String code, CodeValues values) {
        kind = numberedAs(kind);
        CodeRule r = rules.get(kind);
        if (r == null || code == null || values == null) {
            return false;
        }

        boolean compared = false;
        for (CodePart part : r.parts) {
            if (part.source == CodeSource.TEXT) {
                continue;
            }
            String value = values.get(part.source);
            if (value == null || value.trim().isEmpty()) {
                continue;
            }

            // The entered round is padded the same way as in base, so 7 is compared as "007" for a
            // 3-character part.
            if (part.source == CodeSource.ROUND) {
                value = pad(Long.parseLong(value.trim()), part.length);
            }

            if (!value.equals(partOf(kind, code, part.source))) {
                return false;
            }
            compared = true;
        }
        // Values that supply no part at all never count as a match.
        return compared;
    }

    // --- samples -----------------------------------------------------------

    /**
     * An example code of the kind, built from the scheme's own rules, with
     * fixed placeholders standing in for names.
     */
    public String sample(CodeKind kind) {
        return sample(kind, 1, 1, 1, 0);
    }

    /**
     * An example code of the kind, with the given position in each sequence
     * and the given round.
     */
    public String sample(CodeKind kind, int household, int member, int pregnancy, int round) {
        CodeRule r = rules.get(kind);
        if (r == null) {
            return "";
        }

        StringBuilder base = new StringBuilder(r.prefix);
        for (CodePart part : r.parts) {
            CodeKind reused = referenced(part.source);
            if (part.source == CodeSource.TEXT) {
                base.append(part.text);
            } else if (part.source == CodeSource.ROUND) {
                base.append(pad(round, part.length));
            } else if (part.source == CodeSource.NAME) {
                // These are fixed placeholders, cut to the part's length, so samples stay the same
                // from one call to the next.
                String name = kind == CodeKind.USER ? "PF1234" : "TXUABC";
                base.append(name.substring(0, Math.min(part.length, name.length())));
            } else if (reused != null && rules.containsKey(reused)) {
                // Reused kinds are sampled with the same positions and round, so a sample member
                // embeds the sample household.
                base.append(sample(reused, household, member, pregnancy, round));
            }
        }

        if (r.digits > 0) {
            int nth;
            switch (kind) {
                case LOCATION:
                case HOUSEHOLD: nth = household; break;
                case MEMBER:    nth = member; break;
                case PREGNANCY: nth = pregnancy; break;
                default:        nth = 1; break;
            }
            // The nth code in a sequence is start + n − 1. For example, start 1 with household 1
            // and 3 digits gives "001", and start 0 gives "000".
            base.append(pad(r.start + nth - 1, r.digits));
        }

        return base.toString();
    }

    // --- inspection --------------------------------------------------------

    public List<CodeRule> rules() {
        // The list is a copy in kind order, so callers cannot change the scheme through it.
        return Collections.unmodifiableList(new ArrayList<CodeRule>(rules.values()));
    }

    private static String pad(long number, int digits) {
        StringBuilder s = new StringBuilder(String.valueOf(number));
        // Numbers are left-padded with zeros and never cut. For example, pad(7, 3) is "007", and
        // pad(1234, 3) stays "1234".
        while (s.length() < digits) {
            s.insert(0, '0');
        }
        return s.toString();
    }
}
