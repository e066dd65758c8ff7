/*
 * Imports declaration rows and, for each one, its subjects, delivery conditions and wares down to
 * their positions. select first reads the TYPE_DCL column to resolve a configurator type for each
 * row, then lets the base select read the rows with those types. For each declaration, execute
 * sets its unique key, stores it, assigns the registration number and stores the sender, recipient
 * and declarant. It then pulls child rows from other tables, matched on the DOP_NOMER and
 * NOMER_GTD values. Wares are imported through Dcc1WareTableImport, whose executeCollection
 * carries the chain on to positions.
 */
package com.torvaren.customs.activity.imports.dcc1;

import com.torvaren.customs.activity.imports.CastDateToDate;
import com.torvaren.customs.activity.imports.CastDoubleToString;
import com.torvaren.customs.activity.imports.CastFalse;
import com.torvaren.customs.activity.imports.CastTrue;
import com.torvaren.customs.activity.imports.FieldImport;
import com.torvaren.customs.activity.imports.ImportException;
import com.torvaren.customs.activity.imports.InstanceWrapper;
import com.torvaren.customs.activity.imports.TableImport;
import com.torvaren.customs.activity.imports.cargo.ConditionTableImport;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.Context;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;
import org.configurator.Attribute;
import org.configurator.Instance;
import org.configurator.Type;

public class Dcc1TableImport extends TableImport {

    private static Logger log = Logger.getLogger(Dcc1TableImport.class);

    /**
     * define runs before select so the column mappings are in place when the rows are read.
     */
    public void execute(Context context, String name, String path) throws ImportException {
        setName(name);
        setPath(path);
        setContext(context);
        define();
        select();
        for (InstanceWrapper wr : getWrappers()) {
            // The unique key is set before the first store. The registration number is assigned
            // only after the store, from the dccNumber attribute filled from column GA.
            setUniqueKey(wr.getInstance());
            wr.getInstance().store();
            setRegNumber(wr.getInstance(), "dccNumber");
            // If either key value is null, toString below throws NullPointerException and the
            // import stops.
            FieldImport fid = wr.getFieldImport("DOP_NOMER");
            Object dop = fid.getValue();
            FieldImport fin = wr.getFieldImport("NOMER_GTD");
            Object nomer = fin.getValue();
            Instance in = wr.getInstance();

            storeSubject(in, "sender");
            storeSubject(in, "recipient");
            storeSubject(in, "declarant");

            // Conditions are read from the same table as the declaration itself, passed in as
            // name, and are narrowed to this declaration by the key condition.
            selectCollection(new ConditionTableImport(), in, "conditions", name, dop.toString(), nomer.toString(),
                    true);

            // selectCollection returns the importer it was given, so the cast back to
            // Dcc1WareTableImport always holds.
            Dcc1WareTableImport wt = (Dcc1WareTableImport) selectCollection(new Dcc1WareTableImport(), in, "wares",
                    "DTC1DOBL", dop.toString(), nomer.toString(), true);

            // Walks the wares just selected and imports their positions, so it has to follow
            // selectCollection, which fills the wrappers.
            wt.executeCollection();
        }
    }

    /**
     * Runs ti only when the parent's type has the named collection attribute and that attribute is
     * available; otherwise ti is returned unexecuted. When ti runs, it shares this importer's
     * connection and path and reads table name restricted to the two key values. Each instance it
     * builds is appended to the parent's collection and stored when store is true.
     */
    private TableImport selectCollection(TableImport ti, Instance parent, String setName, String name, String dop,
            String nomer, boolean store) throws ImportException {
        Attribute<Collection<Instance>> attr = parent.getType().getAttribute(setName);
        if (attr != null && parent.getType().isAvailable(attr)) {
            ti.setConnection(getConnection());
            ti.setCondition("DOP_NOMER=" + quote(dop) + " AND NOMER_GTD=" + quote(nomer));
            ti.setTypes(new Type[] { attr.getValueType() });
            ti.execute(getContext(), name, getPath());
            for (InstanceWrapper wr : ti.getWrappers()) {
                Instance in = wr.getInstance();
                Collection<Instance> col = (Collection<Instance>) Util.get(parent, setName);
                col.add(in);
                if (store)
                    in.store();
            }
        }
        return ti;
    }

    /**
     * Wraps the value in single quotes and doubles any quote inside, so 12'3 becomes '12''3'. A
     * null value throws NullPointerException.
     */
    private static String quote(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    protected void select() throws ImportException {
        Statement st = null;
        ResultSet set = null;

        List<Type> types = new ArrayList<Type>();
        try {
            st = getConnection().createStatement();
            // The first query reads only TYPE_DCL, sorted by it, and turns each value into a Type
            // through findType. An unmatched value raises IllegalArgumentException, which the
            // catch below logs and rethrows as ImportException.
            String query = new StringBuilder().append("select TYPE_DCL from ").append(getName()).append(
                    " order by type_dcl").toString();

            set = st.executeQuery(query);
            while (set.next()) {
                String type = set.getString("TYPE_DCL");
                Type t = findType(type);
                if (t == null)
                    throw new IllegalArgumentException(
                            "Поле TYPE_DCL содержит тип не поддерживаемый программой.");
                types.add(t);
            }

        } catch (Exception e) {
            // Any failure, from SQL or from an unknown type, is logged and wrapped with the same
            // message. In that case no types are set and the base select is never reached.
            log.error("Невозможно импортировать декларацию.", e);
            throw new ImportException("Невозможно импортировать декларацию.", e);
        } finally {
            // Errors while closing are ignored, so they cannot replace the exception thrown from
            // the try block.
            try {
                if (set != null)
                    set.close();
                if (st != null)
                    st.close();
            } catch (Exception e) {
            }
        }

        // The base select uses the same ordering as the type query, so both passes read the rows
        // in TYPE_DCL order, and the types array holds one entry per row in that order.
        setOrder("order by type_dcl");
        setTypes(types.toArray(new Type[0]));
        super.select();
    }

    private void define() {
        addFieldImport("g011", new FieldImport("g011", "kind", null));
        addFieldImport("G012", new FieldImport("G012", "symbol", null));
        addFieldImport("GA", new FieldImport("GA", "dccNumber", null));
        addFieldImport("N_GTD", new FieldImport("N_GTD", "cargoNumber", null));
        addFieldImport("NMET", new FieldImport("NMET", "methodDutyCost.code", new CastDoubleToString()));

        addFieldImport("G021", new FieldImport("G021", "sender.code", null));
        addFieldImport("G022", new FieldImport("G022", "sender.name", null));
        addFieldImport("G023", new FieldImport("G023", "sender.address", null));

        addFieldImport("G022I", new FieldImport("G022I", "sender.name", null));
        addFieldImport("G023I", new FieldImport("G023I", "sender.address", null));

        addFieldImport("g081", new FieldImport("g081", "recipient.code", null));
        addFieldImport("g082", new FieldImport("g082", "recipient.name", null));
        addFieldImport("g083", new FieldImport("g083", "recipient.address", null));

        addFieldImport("g082I", new FieldImport("g082I", "recipient.name", null));
        addFieldImport("g083I", new FieldImport("g083I", "recipient.address", null));

        addFieldImport("g141", new FieldImport("g141", "declarant.code", null));
        addFieldImport("g142", new FieldImport("g142", "declarant.name", null));
        addFieldImport("g143", new FieldImport("g143", "declarant.address", null));

        addFieldImport("G041T", new FieldImport("G041T", "invoiceNumber", null));
        addFieldImport("G042T", new FieldImport("G042T", "invoiceDate", new CastDateToDate()));
        addFieldImport("G444A", new FieldImport("G444A", "contractNumber", null));
        addFieldImport("G444B", new FieldImport("G444B", "contractDate", new CastDateToDate()));

        addFieldImport("G06T", new FieldImport("G06T", "solutionNumbers", null));

        // Each yes/no question is read from a pair of columns that write one attribute, one column
        // through CastTrue and the other through CastFalse.
        addFieldImport("G7A1T", new FieldImport("G7A1T", "question7a", new CastTrue()));
        addFieldImport("G7A2T", new FieldImport("G7A2T", "question7a", new CastFalse()));
        addFieldImport("G7B1T", new FieldImport("G7B1T", "question7b", new CastTrue()));
        addFieldImport("G7B2T", new FieldImport("G7B2T", "question7b", new CastFalse()));
        addFieldImport("G08A1T", new FieldImport("G08A1T", "question8a", new CastTrue()));
        addFieldImport("G08A2T", new FieldImport("G08A2T", "question8a", new CastFalse()));
        addFieldImport("G08B1T", new FieldImport("G08B1T", "question8b", new CastTrue()));
        addFieldImport("G08B2T", new FieldImport("G08B2T", "question8b", new CastFalse()));
        addFieldImport("G08B3T", new FieldImport("G08B3T", "explanation8", null));
        addFieldImport("G09A1T", new FieldImport("G09A1T", "question9a", new CastTrue()));
        addFieldImport("G09A2T", new FieldImport("G09A2T", "question9a", new CastFalse()));
        addFieldImport("G09B1T", new FieldImport("G09B1T", "question9b", new CastTrue()));
        addFieldImport("G09B2T", new FieldImport("G09B2T", "question9b", new CastFalse()));
        addFieldImport("G09C1T", new FieldImport("G09C1T", "question9v", new CastTrue()));
        addFieldImport("G09C2T", new FieldImport("G09C2T", "question9v", new CastFalse()));
        addFieldImport("G09B3T", new FieldImport("G09B3T", "explanation9", null));

        addFieldImport("g543", new FieldImport("g543", "customAgent.licenseNumber", null));
        addFieldImport("g541", new FieldImport("g541", "customAgent.name", null));
        addFieldImport("g547", new FieldImport("g547", "declarantSubCode", null));
        addFieldImport("g545", new FieldImport("g545", "establishedPosition", null));
        addFieldImport("g546", new FieldImport("g546", "establishedNameAgent", null));
        addFieldImport("g548", new FieldImport("g548", "certificateNumber", null));
        addFieldImport("g544", new FieldImport("g544", "outNumber", null));
        addFieldImport("g542", new FieldImport("g542", "declarationDate", new CastDateToDate()));
    }

}
