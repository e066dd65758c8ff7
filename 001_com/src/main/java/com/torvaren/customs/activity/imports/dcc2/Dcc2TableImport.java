/*
 * Imports declarations and their dependent records from table sources into configurator instances.
 * select first reads TYPE_DCL from the named table to choose an instance type for each row, then
 * the base selection fills the fields mapped in define. execute then walks each loaded
 * declaration: it composes proofReason, stores the declaration, sets its registration number and
 * stores its sender, recipient and declarant. It then loads conditions and wares filtered by the
 * declaration's DOP_NOMER and NOMER_GTD. Wares come back through selectCollection, so execute can
 * then store each ware and load that ware's positions.
 */
package com.torvaren.customs.activity.imports.dcc2;

import com.torvaren.customs.activity.imports.CastDateToDate;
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

public class Dcc2TableImport extends TableImport {
    private static Logger log = Logger.getLogger(Dcc2TableImport.class);

    /**
     * Order matters for each wrapper: make and setUniqueKey change the instance before its first
     * store. The DOP_NOMER and NOMER_GTD values read afterwards filter both child tables:
     * conditions come from the same table name as the declaration, and wares come from DTC2DOBL.
     */
    public void execute(Context ctx, String name, String path) throws ImportException {
        setName(name);
        setPath(path);
        setContext(ctx);
        define();
        select();
        for (InstanceWrapper wr : getWrappers()) {
            // формируем поле "Основание для получения доказательств" из нескольких полей
            make(wr);
            setUniqueKey(wr.getInstance());
            wr.getInstance().store();
            setRegNumber(wr.getInstance(), "dccNumber");
            FieldImport fid = wr.getFieldImport("DOP_NOMER");
            Object dop = fid.getValue();
            FieldImport fin = wr.getFieldImport("NOMER_GTD");
            Object nomer = fin.getValue();
            Instance in = wr.getInstance();
            storeSubject(in, "sender");
            storeSubject(in, "recipient");
            storeSubject(in, "declarant");
            // Conditions are stored as they are attached, and the returned importer is not used
            // further.
            selectCollection(new ConditionTableImport(), in, "conditions", name, dop.toString(), nomer.toString(), true);
            // The ware importer is kept because executeCollection works on the wrappers that
            // selectCollection loaded, storing each ware and loading its positions.
            Dcc2WareTableImport wt =
                    (Dcc2WareTableImport) selectCollection(new Dcc2WareTableImport(), in, "wares", "DTC2DOBL", dop.toString(),
                            nomer.toString(), true);
            wt.executeCollection();
        }
    }

    /**
     * Loads one parent's child rows into its collection attribute setName. When the parent's type
     * lacks that attribute, or the attribute is not available, nothing runs and ti is returned
     * unexecuted. Otherwise the child importer shares this importer's connection and path and is
     * limited to the given DOP_NOMER and NOMER_GTD. It builds instances of the attribute's value
     * type, and each instance is added to the collection read from the parent, then stored when
     * store is true.
     */
    private TableImport selectCollection(TableImport ti, Instance parent,
                                         String setName, String name, String dop,
                                         String nomer, boolean store) throws
            ImportException {
        Attribute<Collection<Instance>> attr =
                parent.getType().getAttribute(setName);
        if (attr != null && parent.getType().isAvailable(attr)) {
            ti.setConnection(getConnection());
            // кавычки в значениях удваиваются, чтобы не нарушить SQL-литерал
            ti.setCondition(new StringBuilder("DOP_NOMER='").append(dop.replace("'", "''")).
                    append("' AND NOMER_GTD='").append(nomer.replace("'", "''")).append("'").
                    toString());
            // A single-element array, so every child row becomes an instance of the collection's
            // element type.
            ti.setTypes(new Type[] {attr.getValueType()});
            ti.execute(getContext(), name, getPath());
            for (InstanceWrapper wr : ti.getWrappers()) {
                Instance in = wr.getInstance();
                Collection<Instance> col = (Collection<Instance>) Util.get(
                        parent, setName);
                col.add(in);
                if (store) {
                    in.store();
                }
            }
        }
        return ti;
    }

    /**
     * Chooses one type per row before the base selection runs. TYPE_DCL values are read in
     * type_dcl order and each is resolved with findType. An unknown value throws, and the catch
     * turns that, like any SQL failure, into a logged ImportException.
     */
    @Override
    protected void select() throws ImportException {
        Statement st = null;
        ResultSet set = null;
        List<Type> types = new ArrayList<Type>();
        try {
            st = getConnection().createStatement();
            String query = new StringBuilder("select TYPE_DCL from ")
                    .append(getName()).append(" order by type_dcl").toString();
            set = st.executeQuery(query);
            while (set.next()) {
                String type = set.getString("TYPE_DCL");
                Type t = findType(type);
                if (t == null) {
                    throw new IllegalArgumentException("Поле TYPE_DCL содержит тип не поддерживаемый программой.");
                }
                types.add(t);
            }
        } catch (Exception e) {
            log.error("Невозможно импортировать декларацию.", e);
            throw new ImportException("Невозможно импортировать декларацию.", e);
        } finally {
            // Errors while closing are swallowed so they cannot replace the result or the
            // exception already raised.
            try {
                if (set != null) {
                    set.close();
                }
                if (st != null) {
                    st.close();
                }
            } catch (Exception e) {
            }
        }
        // The base select is given the same order clause as the type query above, together with
        // the collected types in that order.
        setOrder("order by type_dcl");
        setTypes(types.toArray(new Type[0]));
        super.select();
    }

    /**
     * Joins the seven G7T columns into proofReason, one line per column in fixed order, and writes
     * an empty line for a null value. For example, G7T = "A", G7T3 = "B" and the rest null give
     * "A\n\nB\n\n\n\n\n", so each column keeps its line position.
     */
    private void make(InstanceWrapper wr) {
        StringBuffer sb = new StringBuffer();
        String[] names = { "G7T", "G7T2", "G7T3", "G7T4", "G7T5", "G7T6", "G7T7" };
        for (String name : names) {
            FieldImport fi = wr.getMainFieldImport(name);
            Object obj = fi.getValue();
            if (obj == null) {
                sb.append("\n");
            } else {
                sb.append(obj.toString() + "\n");
            }
        }
        // Overwrites proofReason with the joined text; define also maps each of the seven columns
        // to this attribute.
        Util.set(wr.getInstance(), sb.toString(), "proofReason");
    }


    /**
     * Maps source columns to attribute paths on the declaration. Dotted paths such as sender.code
     * fill the nested sender, recipient, declarant, methodDutyCost and customAgent objects. Date
     * columns pass through CastDateToDate, and the rest are taken as read.
     */
    private void define() {
        addFieldImport("g011", new FieldImport("g011", "kind", null));
        addFieldImport("G012", new FieldImport("G012", "symbol", null));
        addFieldImport("GA", new FieldImport("GA", "dccNumber", null));
        addFieldImport("N_GTD",
                new FieldImport("N_GTD", "cargoNumber", null));
        addFieldImport("NMET",
                new FieldImport("NMET", "methodDutyCost.code", null));
        addFieldImport("G021", new FieldImport("G021", "sender.code", null));
        addFieldImport("G022", new FieldImport("G022", "sender.name", null));
        addFieldImport("G023", new FieldImport("G023", "sender.address", null));
        addFieldImport("G022I",
                new FieldImport("G022I", "sender.name", null));
        addFieldImport("G023I",
                new FieldImport("G023I", "sender.address", null));
        addFieldImport("g081",
                                    new FieldImport("g081", "recipient.code", null));
        addFieldImport("g082",
                new FieldImport("g082", "recipient.name", null));
        addFieldImport("g083",
                new FieldImport("g083", "recipient.address", null));
        addFieldImport("g082I",
                new FieldImport("g082I", "recipient.name", null));
        addFieldImport("g083I",
                new FieldImport("g083I", "recipient.address", null));
        addFieldImport("g141",
                new FieldImport("g141", "declarant.code", null));
        addFieldImport("g142",
                new FieldImport("g142", "declarant.name", null));
        addFieldImport("g143",
                new FieldImport("g143", "declarant.address", null));
        addFieldImport("G041T",
                new FieldImport("G041T", "invoiceNumber", null));
        addFieldImport("G042T",
                               new FieldImport("G042T", "invoiceDate", new CastDateToDate()));
        addFieldImport("G444A",
                               new FieldImport("G444A", "contractNumber", null));
        addFieldImport("G444B",
                               new FieldImport("G444B", "contractDate", new CastDateToDate()));
        addFieldImport("G062T", new FieldImport("G062T", "method2", null));
        addFieldImport("G063T", new FieldImport("G063T", "method3", null));
        addFieldImport("G064T", new FieldImport("G064T", "method4", null));
        addFieldImport("G065T", new FieldImport("G065T", "method5", null));
        addFieldImport("G066T", new FieldImport("G066T", "method6", null));

        // All seven G7T columns are registered so make can read their values by name through
        // getMainFieldImport.
        addFieldImport("G7T", new FieldImport("G7T", "proofReason", null));
        addFieldImport("G7T2", new FieldImport("G7T2", "proofReason", null));
        addFieldImport("G7T3", new FieldImport("G7T3", "proofReason", null));
        addFieldImport("G7T4", new FieldImport("G7T4", "proofReason", null));
        addFieldImport("G7T5", new FieldImport("G7T5", "proofReason", null));
        addFieldImport("G7T6", new FieldImport("G7T6", "proofReason", null));
        addFieldImport("G7T7", new FieldImport("G7T7", "proofReason", null));
        addFieldImport("G08T", new FieldImport("G08T", "sourceInfo", null));
        addFieldImport("g543",
                               new FieldImport("g543", "customAgent.licenseNumber", null));
        addFieldImport("g541",
                               new FieldImport("g541", "customAgent.name", null));
        addFieldImport("g547",
                               new FieldImport("g547", "declarantSubCode", null));
        addFieldImport("g544",
                               new FieldImport("g544", "outNumber", null));
        addFieldImport("g542",
                               new FieldImport("g542", "declarationDate", new CastDateToDate()));
        addFieldImport("g545",
                               new FieldImport("g545", "establishedPosition", null));
        addFieldImport("g546",
                               new FieldImport("g546", "establishedNameAgent", null));
        addFieldImport("g548",
                               new FieldImport("g548", "certificateNumber", null));
        addFieldImport("G10B3",
                               new FieldImport("G10B3", "phoneNumber", null));
    }
}//end class
