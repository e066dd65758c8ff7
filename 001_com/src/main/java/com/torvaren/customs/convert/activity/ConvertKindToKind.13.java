package com.torvaren.customs.convert.activity;
import com.torvaren.customs.condition.activity.SetRegistrationNumber;
import com.torvaren.customs.condition.activity.SetSettings;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import org.configurator.Instance;
import org.configurator.Type;

public class ConvertKindToKind implements Activity {
    private Context ctx = null;
    private HttpServletRequest request = null;
    private Form user = null;

    /**
     * Copies the wares listed in idxList from one declaration into another, along with
     * descriptions, vehicle data, weight, cost and contacts.
     */
    private void ut(Instance to, Instance from, String idxList) throws Exception {
        // Defaults are applied first so that the settings and the kind-specific clearing below
        // override them.
        defaultSet(to);

        SetSettings.set(ctx.getTypeFactory(), user.getInstance(), request);
        // Read only after SetSettings.set has run for the current user. The registration number is
        // taken from this map.
        Map<String, String> map = (Map<String, String>) request.getSession().getAttribute("_settings_value_");
        SetRegistrationNumber.set(to, map);

        // Which declarant fields are cleared depends on the target kind: organisation and branch
        // fields for the FL kinds, identity card fields for the UL kinds.
        if (Util.instanceOf(to, "DTUSFL") || Util.instanceOf(to, "DTEDUSFL")) {
            Util.set(to, null, "declarant.name");
            Util.set(to, null, "declarant.code");
            Util.set(to, null, "declarant.postalCode");
            Util.set(to, null, "declarant.region");
            Util.set(to, null, "declarant.city");
            Util.set(to, null, "declarant.streetHouse");
            Util.set(to, null, "declarantOrgRegCountryCode.alpha2");
            Util.set(to, null, "declarantOrgRegCountryCode.short");
            Util.set(to, null, "declarantOrgRegCountryCode.code");
            Util.set(to, null, "declarantBranch.name");
            Util.set(to, null, "declarantBranch.code");
            Util.set(to, null, "declarantBranch.postalCode");
            Util.set(to, null, "declarantBranch.region");
            Util.set(to, null, "declarantBranch.city");
            Util.set(to, null, "declarantBranch.streetHouse");
            Util.set(to, null, "declarantOrgBranchCountry.alpha2");
            Util.set(to, null, "declarantOrgBranchCountry.short");
            Util.set(to, null, "declarantOrgRegCountryCode.code");
        } else if (Util.instanceOf(to, "DTUSUL") || Util.instanceOf(to, "DTEDUSUL")) {
            Util.set(to, null, "declarantIdentityCard.code");
            Util.set(to, null, "declarantIdCard.number");
            Util.set(to, null, "declarantIdCard.dateOfGrant");
            Util.set(to, null, "declarantIdCard.FIO");
            Util.set(to, null, "declarantIdCard.numberRB");
            Util.set(to, null, "declarantIdCard.postalCode");
            Util.set(to, null, "declarantIdCard.region");
            Util.set(to, null, "declarantIdCard.city");
            Util.set(to, null, "declarantIdCard.streetHouse");
            Util.set(to, null, "declarantIdCardRegCountry.alpha2");
            Util.set(to, null, "declarantIdCardRegCountry.short");
            Util.set(to, null, "declarantIdCardRegCountry.code");
        }

        List<String> iid = parseRange(idxList);
        Set<Short> r1 = collect(iid);

        Collection<Instance> wares1 = (Collection<Instance>) Util.get(from, "wares");
        Collection<Instance> wares2 = (Collection<Instance>) Util.get(to, "wares");

        Iterator<Instance> ware2Ite = wares2.iterator();

        // Target wares are taken in order, one for each selected source ware. The target must hold
        // at least as many wares as there are selected indexes, in the same order.
        for (Instance w1 : wares1) {
            // The set holds Short values, so a match requires wareIndex to be a Short, because
            // Short.equals is false for other number types.
            if (r1.contains(Util.get(w1, "wareIndex"))) {
                Instance w2 = ware2Ite.next();

                if (Util.get(w1, "description") != null && Util.get(w1, "description").toString().length() <= 233) {
                    Util.set(w2, Util.get(w1, "description"), "description");
                }

                // the first 233 chars go to the ware, the rest into up to 3 DTWareDescription lines of 250 chars
                if (Util.get(w1, "description") != null && Util.get(w1, "description").toString().length() > 233) {
                    Type t_wd = ctx.getTypeFactory().getType("DTWareDescription");

                    Util.set(w2, Util.get(w1, "description").toString().substring(0, 233), "description");
                    Collection<Instance> vdtWareDescription = (Collection<Instance>) Util.get(w2, "DTWareDescription");

                    boolean contain = false;

                    // Worked example for a 600-character description: the ware keeps 0..233, line
                    // 1 gets 233..483, and line 2 gets the remaining 117 characters (483..600).
                    // Each extra line holds 250 characters, sortIndex runs from 1 to 3, and
                    // characters past 983 (233 + 3 × 250) are not copied.
                    int a = 233;
                    for (short i = 1; i <= 3; i++) {
                        if (Util.get(w1, "description").toString().length() > (a + 250)) {
                            String line = Util.get(w1, "description").toString().substring(a, (a + 250));
                            Instance in = t_wd.newInstance();
                            Util.set(in, line, "description");
                            Util.set(in, i, "sortIndex");
                            vdtWareDescription.add(in);
                            a += 250;
                        } else {
                            String line = Util.get(w1, "description").toString().substring(a);

                            // Only the final, shorter piece is checked against existing lines. If
                            // an equal description is already present, nothing is added, so a
                            // repeat run does not duplicate the tail.
                            if (vdtWareDescription != null && !vdtWareDescription.isEmpty()) {
                                for (Instance desc : vdtWareDescription) {
                                    if (Util.get(desc, "description").equals(line)) {
                                        contain = true;
                                        break;
                                    }
                                }

                                if (contain)
                                    break;
                            }

                            Instance in = t_wd.newInstance();
                            Util.set(in, line, "description");
                            Util.set(in, i, "sortIndex");
                            vdtWareDescription.add(in);
                            break;
                        }
                    }
                }

                Collection<Instance> autoInfo = (Collection<Instance>) Util.get(w1, "DTAutoInfo");

                // Only the first DTAutoInfo entry is used.
                if (autoInfo != null && autoInfo.size() > 0) {
                    Instance auto = autoInfo.iterator().next();
                    Util.set(w2, Util.get(auto, "model"), "utAutoModel");
                    Util.set(w2, Util.get(auto, "originalModel"), "utAutoMark");
                    Util.set(w2, Util.get(auto, "vin"), "utAutoVin");
                    Util.set(w2, Util.get(auto, "yearBuiltSTR1"), "utAutoDateIssue");
                    Double engineVolume = null;
                    // Engine volume priority: an explicit EngineVolumeQuanity wins. Otherwise it
                    // is the first quantity field whose unit code is "111", checked as unit,
                    // excise, due, then additional.
                    Integer engineVolumeInt = (Integer) Util.get(auto, "EngineVolumeQuanity");
                    if (engineVolumeInt != null) {
                        engineVolume = engineVolumeInt.doubleValue();
                    } else if ("111".equals(Util.get(w1, "unit.code"))) {
                        engineVolume = (Double) Util.get(w1, "quantity");
                    } else if ("111".equals(Util.get(w1, "unitExcise.code"))) {
                        engineVolume = (Double) Util.get(w1, "exciseQuantity");
                    } else if ("111".equals(Util.get(w1, "unitDue.code"))) {
                        engineVolume = (Double) Util.get(w1, "dueQuantity");
                    } else if ("111".equals(Util.get(w1, "unitAdd.code"))) {
                        engineVolume = (Double) Util.get(w1, "unitAmount");
                    }
                    if (engineVolume != null) {
                        Util.set(w2, engineVolume, "quantity");
                        Util.set(w2, "111", "unit.code");
                        Util.set(w2, "СМ3", "unit.short");
                    }
                }

                Double weight = (Double) Util.get(w1, "netWeight");
                if (weight != null) {
                    // Net weight divided by 1000, e.g. 2500 becomes 2.5. Dividing by 1000 always
                    // terminates, so divide without a scale cannot throw here.
                    BigDecimal fullWeight = BigDecimal.valueOf(weight).divide(new BigDecimal("1000"));
                    Util.set(w2, fullWeight.doubleValue(), "exciseQuantity");
                    Util.set(w2, "117", "unitExcise.code");
                    Util.set(w2, "ТПМ", "unitExcise.short");
                }

                // When the source cost is null, the target keeps whatever value it already had.
                Double customCost = (Double) Util.get(w1, "customCost");
                if (customCost != null) {
                    Util.set(w2, customCost, "customCost");
                }
            }
        }

        Collection<Instance> cevdtCollection1 = Util.getCollection(from, "DTContactListFiller");
        Collection<Instance> cevdtCollection = Util.getCollection(to, "USContactListFiller");

        if (cevdtCollection1 != null) {
            Iterator<Instance> iter = cevdtCollection1.iterator();
            // Contacts are renumbered from 1 in source order. The target collection must exist
            // whenever the source has contacts.
            Short sortIndex = 1;
            while (iter.hasNext()) {
                Instance contact = iter.next();
                Instance phone = ctx.getTypeFactory().getType("USContactListFiller").newInstance();
                Util.set(phone, Util.get(contact, "code"), "code");
                Util.set(phone, Util.get(contact, "contact"), "contact");
                Util.set(phone, Util.get(contact, "name"), "name");
                Util.set(phone, sortIndex, "sortIndex");
                sortIndex++;
                cevdtCollection.add(phone);
            }
        }
    }
}
