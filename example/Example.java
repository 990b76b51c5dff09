/*
 * Builds a region, location, household and member code from the standard code scheme, each one fed
 * by the codes before it through one CodeValues. It then asks the eligibility evaluator whether a
 * member form limited to the group "F 15-49 years" is offered to that member on the visit day, and
 * prints both results.
 */
import java.util.Collections;
import java.util.List;

import org.zendazo.hds.explorer.eligibility.Day;
import org.zendazo.hds.explorer.eligibility.Eligibility;
import org.zendazo.hds.explorer.eligibility.EligibilityEvaluator;
import org.zendazo.hds.explorer.eligibility.EligibilityRule;
import org.zendazo.hds.explorer.eligibility.FormFacts;
import org.zendazo.hds.explorer.eligibility.HouseholdFacts;
import org.zendazo.hds.explorer.eligibility.MemberFacts;
import org.zendazo.hds.explorer.eligibility.Subject;
import org.zendazo.hds.explorer.eligibility.VisitContext;
import org.zendazo.hds.explorer.idgen.CodeKind;
import org.zendazo.hds.explorer.idgen.CodeScheme;
import org.zendazo.hds.explorer.idgen.CodeSource;
import org.zendazo.hds.explorer.idgen.CodeValues;

/** Issues a location, a household and a member code, then asks whether a form is offered to that member. */
public class Example {

    public static void main(String[] args) {
        // One empty list serves every call as the list of codes already issued.
        List<String> none = Collections.emptyList();
        CodeScheme scheme = CodeScheme.preset(CodeScheme.PRESET_STANDARD);

        String region = scheme.areaCode("Txumbe", none);
        CodeValues values = CodeValues.of(CodeSource.REGION, region);
        // With -1 and null, nextLocation numbers from the start of the range; CodeSchemeTest shows
        // it giving TXU000001 even while TXU000005 is held.
        String location = scheme.nextLocation(scheme.locationBase(values), none, -1, null);
        // with changes values in place, and nextHousehold and base read the location from it next,
        // so the return value is not needed.
        values.with(CodeSource.LOCATION, location);
        String household = scheme.nextHousehold(values, none);
        // base builds the fixed leading part of a member code from values, and next then adds the
        // counter after it.
        String member = scheme.next(CodeKind.MEMBER, scheme.base(CodeKind.MEMBER, values), none);
        System.out.println("region " + region + ", location " + location + ", household " + household + ", member " + member);

        FormFacts form = new FormFacts();
        form.formId = "women_health";
        form.memberForm = true;
        form.rules = EligibilityRule.parse("F 15-49 years");

        HouseholdFacts home = new HouseholdFacts();
        home.code = household;
        MemberFacts woman = new MemberFacts();
        woman.code = member;
        woman.gender = MemberFacts.FEMALE;
        // Born 2011-12-13, she turns 15 the day after the 2026-12-12 visit. Day.yearsUntil counts
        // only birthdays already reached, so she is 14, and the single group in the rule does not
        // admit her.
        woman.dateOfBirth = Day.of(2011, 12, 13);

        VisitContext visit = new VisitContext(Day.of(2026, 12, 12));
        Eligibility answer = EligibilityEvaluator.evaluate(form, Subject.member(woman, home), visit);
        System.out.println(form + " for " + member + " on 2026-12-12: " + answer);
    }
}
