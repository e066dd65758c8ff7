/*
 * Pastes wares that were put in a session buffer into the declaration held by the current form.
 * process reads the buffered ids and their type name from the session and loads each ware. It
 * orders the wares by wareIndex, converts each into the declaration's ware type and appends it,
 * numbering it after the existing wares. For the two Epi consignment types the same instance also
 * goes into the nested declaration's wares. collect turns the comma-separated buffer into a set of
 * ids, and the buffer is cleared afterwards whether or not it held any.
 */
package com.torvaren.customs.activity.dt;

import com.torvaren.customs.user.log.WareMysticismLogging;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.TypeConverter;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.tag.Form;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;

public class PasteWaresFromBuffer implements Activity {

    public void process(Context ctx,
                        ActionMapping mapping,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        Parameters param) throws Exception {
        HttpSession session = request.getSession();
        String ids = ((String) session.getAttribute("session.warebuffer"));
        String fromType = ((String) session.getAttribute("session.waretype"));
        Form form = (Form) ctx.getSessionObject("_form");
        Instance declaration = form.getInstance();
        Instance epiDeclaration = null;
        Collection<Instance> epiWares = null;

        // For the Epi consignment types the wares also live in a nested declaration, so that
        // collection is kept to receive the same pasted instances.
        if (Util.instanceOf(declaration, "EpiAutoWareConsignment") ||
                Util.instanceOf(declaration, "EpiRailwayWareConsignment")) {
            epiDeclaration = (Instance) Util.get(declaration, "declaration");
            epiWares = Util.getCollection(epiDeclaration, "wares");
        }

        Collection<Instance> wares = (Collection<Instance>) Util.get(declaration, "wares");
        Type typeFrom = ctx.getTypeFactory().getType(fromType);
        Type typeTo = declaration.getType().getAttribute("wares").getValueType();
        boolean isFullCopy = param.getParameterValue("_makeFullCopy") != null;

        if (ids != null) {

            Set<Long> set = collect(ids.split(","));
            // Keyed by wareIndex so pasted wares keep their source order whatever order the id set
            // iterates in; two sources with the same index leave only the one put last.
            TreeMap<Short, Instance> map = new TreeMap<Short, Instance>();

            for (Long id : set) {

                Instance from = typeFrom.getInstance(id);
                Short index = (Short) Util.get(from, "wareIndex");
                map.put(index, from);
            }

            Collection<Instance> newWares = map.values();

            for (Instance from : newWares) {

                Instance to = typeTo.newInstance();
                TypeConverter converter = new TypeConverter(from, to, false, isFullCopy);
                Instance instance = converter.convertTypes(request, from, to);
                // The index is read before adding, so numbering continues after the existing
                // wares: with 3 wares already present, two pasted wares get 4 and 5.
                Util.set(instance, new Short((short) (wares.size() + 1)), "wareIndex");
                wares.add(instance);
                if (epiWares != null) {
                    epiWares.add(instance);
                }
            }
        }

        session.removeAttribute("session.warebuffer");
        String event = param.getParameterValue("logEvent");
        if (event != null && event.length() > 0) new WareMysticismLogging().saveLog(request, declaration, event);
    }

    /**
     * Duplicate ids collapse in the set, and parts that Long.parseLong rejects, including ones
     * padded with spaces, are dropped.
     */
    private Set<Long> collect(String[] idParts) {

        Set<Long> set = new HashSet<Long>();

        if (idParts == null) {
            return set;
        }

        for (String id : idParts) {

            try {

                set.add(Long.parseLong(id));

            } catch (NumberFormatException e) {

                // ids that are not numbers are skipped
            }
        }

        return set;
    }
}
