/*
 * Fills a fixed-width text template, held as a list of lines, with values read from an Instance
 * according to an XML mapping file, and writes the result out. apply parses the mapping, and start
 * walks its elements. Area elements are written into the lines through fillArea, with values
 * resolved by get, getInstance and format. External elements build child Report objects that share
 * this report's attribute map and are kept by name. Collection areas may insert copies of template
 * rows, mark rows for later removal, and set per-name turn flags that decide whether back-page
 * child reports are built. The instance and template lines must be in place before apply;
 * formColumns relies on layout counts recorded while a collection area was processed, and
 * applyBackReports rewrites continuation notices afterwards.
 */
package com.torvaren.ujs.report;

import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Util;
import com.torvaren.ujs.engine.tag.Format;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.configurator.Instance;
import org.configurator.attribute.ValueAttribute;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Report is formed template with data. It maybe outputed to file.
 */
public class Report implements Comparable {

    /**
     * Data object whose properties feed the areas; parseChilds temporarily swaps it for a
     * collection element while processing nested areas and restores it afterwards.
     */
    private Instance instance;

    /**
     * Template text, one entry per output row. fillArea overwrites columns in place, collection
     * expansion inserts rows, packing removes rows and formColumns replaces the whole content;
     * getLines hands out this same list.
     */
    private List<String> lines = new ArrayList<String>();

    /**
     * Child reports built from external elements, keyed by the element's name, so a later external
     * element with the same name either replaces the earlier report (in start) or reuses it (in
     * parseChilds).
     */
    private Map<String, Report> reports = new HashMap<String, Report>();

    /**
     * Attributes consulted before any instance property in get and getInstance. setAttributes
     * replaces the reference, so every child report built here works on this very map, and
     * removals made for one child are seen by all.
     */
    private Map<String, Object> values = new HashMap<String, Object>();

    /**
     * Per-name flags saying that a collection did not fit its area; an external element marked as
     * a turn is built only while its name is flagged, and building it clears the flag.
     */
    private Map<String, Boolean> turns = new HashMap<String, Boolean>();

    private Page backPage = new Page();

    /**
     * Set to true by fillArea as soon as any row is written. getReports, getGroupSize and
     * getGroupReports skip child reports that never wrote anything, and proccessCollectionNode
     * picks its expansion loop by it.
     */
    private Boolean changed = false;

    private String name;

    /**
     * Group label copied from an external element when it has a non-empty one; otherwise it stays
     * empty, which only an empty group name matches in getGroupSize and getGroupReports.
     */
    private String group = "";

    private Logger log = Logger.getLogger(getClass());

    /**
     * Row indices of collection item slots left unused by their item, candidates for removal when
     * the area packs.
     */
    private Set<Integer> delete = new HashSet<Integer>();

    /**
     * Row indices actually written by some collection item; a row listed here is kept even if it
     * is also listed in delete.
     */
    private Set<Integer> filled = new HashSet<Integer>();

    /**
     * Copies of the template rows of an expanding area, reused cyclically for inserted rows; while
     * it is null, proccessCollectionNode recomputes the layout counts below on every call.
     */
    private List<String> expand;

    /**
     * Number of side-by-side columns formColumns lays the body out in; one unless a collection
     * area's parent sets another.
     */
    private int columns = 1;

    /**
     * Row counts of the caption, header and footer around the collection area, derived from the
     * parent area's geometry and used by formColumns.
     */
    private int caption;

    private int header;

    private int footer;

    /**
     * Page height in rows; formColumns uses it to cap the rows per column on each page, and child
     * reports inherit it from their parent.
     */
    private int pageHeight;

    private int pageWidth;

    /**
     * One-based position in the parent collection of the first element a child report was built
     * from, set as start plus one; zero until set, and getReports(int) filters by it.
     */
    private int ware = 0;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    void addLine(String line) {
        lines.add(line);
    }

    void setInstance(Instance instance) {
        this.instance = instance;
    }

    /**
     * Saves report to file
     *
     * @param file
     */
    public void save(String file) {
        // A file that cannot be opened for writing is reported on standard error and nothing is
        // written.
        try {
            save(new PrintWriter(file));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * Save report to writer
     *
     * @param writer
     */
    public void save(PrintWriter writer) {
        append(writer);
        // Closing here means the caller cannot write to this writer afterwards; append leaves it
        // open.
        writer.close();
    }

    /**
     * Stores report into stream
     *
     * @param stream stream to store
     */
    public void append(OutputStream stream) {
        PrintWriter writer = new PrintWriter(stream);
        append(writer);
        // Flushed but not closed, so the underlying stream stays usable by the caller.
        writer.flush();
    }

    /**
     * Stores report into writer
     *
     * @param writer writer to store
     */
    public void append(PrintWriter writer) {
        for (String line : lines) {
            writer.println(line);
        }
    }

    /**
     * Return list of all reports included into main report<br>
     * This list is sorted by report name
     *
     * @return list of inner reports
     */
    public List<Report> getReports() {
        // Only child reports that have written at least one row are returned, ordered by name
        // through compareTo; a new list is built on each call.
        List<Report> reports = new LinkedList<Report>();
        for (Report report : this.reports.values()) {
            if (report.getChanged()) {
                reports.add(report);
            }
        }
        Collections.sort(reports);
        return reports;
    }

    /**
     * Return list of changed inner reports with the given ware number,
     * sorted by report name
     */
    public List<Report> getReports(int ware) {
        List<Report> reports = new LinkedList<Report>();
        for (Report report : this.reports.values()) {
            // Same filter as getReports, narrowed to children whose ware equals the given number.
            if (report.getChanged() && report.getWare() == ware) {
                reports.add(report);
            }
        }
        Collections.sort(reports);
        return reports;
    }

    /**
     * Applies report mapping to form the report
     *
     * @param mappings report mappings
     */
    public void apply(String mappings) {
        try {
            // Any failure in locating, parsing or filling is printed and leaves the report as
            // filled so far.
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Внешние сущности в разметке не загружаются
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // The mapping file name is resolved against the directory held under the REPORT_TXT
            // cache key.
            String uri = new File(CacheManager.getValue(CacheManager.KEYS.REPORT_TXT) + "/" + mappings).toURI().toString();
            Document document = builder.parse(uri);
            // Only the first mappings element is processed; a document without one makes parent
            // null, and the resulting exception ends in the catch block.
            Node parent = document.getElementsByTagName("mappings").item(0);
            start(parent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the direct element children of the mapping root or of an external element: area
     * children are filled into this report, external children become child reports, and other
     * nodes are ignored.
     */
    void start(Node parent) {

        NodeList childNodes = parent.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node node = childNodes.item(i);
            if (node.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (node.getNodeName().equals("area")) {
                proccessNode(node);
            }
            if (node.getNodeName().equals("external")) {
                // The path and name attributes are required; if either is absent, this throws
                // before any condition is checked.
                String path = node.getAttributes().getNamedItem("path").getNodeValue();
                String name = node.getAttributes().getNamedItem("name").getNodeValue();
                ExternalNodeInfo info = (ExternalNodeInfo) NodeInfoFactory.getTagInfo(node);
                boolean allow = false;
                String condition = info.getCondition();
                // The condition names a property or attribute, and the child is built only when it
                // reads as the exact string "true"; without a condition the child is always
                // allowed.
                if (condition == null || "true".equals(get(instance, condition, null))) {
                    allow = true;
                }
                // A turn child is built only after a collection area with the same name overflowed
                // and set the flag.
                if ((!info.getIsTurn()) || (info.getIsTurn() && getHasTurn(info.getName()))) {
                    if (allow) {
                        try {
                            // The new report starts from the template at path with the current
                            // instance, inherits this report's page size and shares its attribute
                            // map.
                            Report report = ReportBuilder.createReport(path, instance);
                            report.setPageHeight(pageHeight);
                            report.setPageWidth(pageWidth);
                            report.setAttributes(values);
                            report.setName(name);
                            // The external element itself is walked as the child's mapping, so its
                            // own area children fill the child report.
                            report.start(node);
                            reports.put(name, report);
                            // Clearing the flag keeps a later turn element with the same name from
                            // building the back-page report again until a collection flags it
                            // anew.
                            setHashTurn(info.getName(), false);
                        } catch (IOException e) {
                            log.error(e);
                        }
                    }
                }
            }
        }
    }

    private void proccessNode(Node node) {
        // An area with nested elements is a collection container handled by parseChilds; a leaf
        // area is filled once from the current instance.
        AreaNodeInfo info = (AreaNodeInfo) NodeInfoFactory.getTagInfo(node);
        if (info.hasChilds()) {
            parseChilds(node);
        } else {
            // The rectangle is cols - x - 1 characters wide: x 5 and cols 20 give a 14-character
            // field starting at column 5. Its height is the area's row count.
            fillArea(new Rectangle(info.getX(), info.getY(), info.getCols() - info.getX() - 1, info.getRows()),
                    get(instance, info.getProperties(), info.getPattern()), info.getAlign(),
                    info.getDelimiter(), info.isSkipDelimiterIfEmpty(), info.getEnum(), info);
        }
    }

    /**
     * Обработка коллекции
     * первый параметр означает, что node - первый элемент из коллекции
     * и можно расширить его, если нужно
     *
     * @param node
     * @param first
     */
    private void proccessCollectionNode(Node node, boolean first) {
        // Fills one leaf area from the parent's collection, one slot of info.getRows() rows per
        // element, expanding the template, reserving a notice slot and marking rows for packing as
        // needed.
        AreaNodeInfo info = (AreaNodeInfo) NodeInfoFactory.getTagInfo(node);
        AreaNodeInfo parent = (AreaNodeInfo) info.getParent();
        // The start index is a number, or else the name of a value holding one. With a null
        // object, only the attribute map or a doclet can supply it, and anything that does not
        // parse falls back to 0.
        Integer start = 0;
        try {
            start = Integer.valueOf(parent.getStart());
        } catch (Exception e) {
            try {
                start = Integer.valueOf(get(null, parent.getStart(), info.getPattern()));
                if (start == null) {
                    start = 0;
                }
            } catch (Exception e1) {
                start = 0;
            }
        }
        // The layout is taken from the parent area: 30 template lines, caption 2 and an area
        // starting at row 5 with 20 rows give header 3 and footer 30 - 2 - 3 - 20 = 5.
        if (expand == null) {
            columns = parent.getColumns();
            caption = parent.getCaption();
            header = (parent.getY() - caption);
            footer = lines.size() - caption - header - parent.getRows();
        }
        // The parent's first property names the collection; when it resolves to null, the area is
        // left untouched.
        Collection col = (Collection) getInstance(instance, parent.getProperties()[0]);
        if (col != null) {
            Iterator iterator = col.iterator();
            // Количество строк в области для печати, в которой эта нода
            int n = parent.getRows();
            // Only the first area child of an expanding parent grows the template; later siblings
            // only fill rows.
            if (parent.getExpand() && first) {
                // Расширяем область для печати, вставляя копии строк шаблона,
                // пока в ней не поместится вся коллекция
                if (!getChanged()) {
                    //**********************************************************
                    // Расширяем ещё не заполненный лист
                    //**********************************************************
                    int p = 0;
                    boolean add = false;
                    // The first expansion stores copies of template rows in expand; later
                    // expansions reuse them without copying again.
                    if (expand == null) {
                        expand = new LinkedList<String>();
                        add = true;
                    }
                    int k = 0;
                    // Rows are inserted until the area holds every element after start at
                    // info.getRows() rows each: 7 elements, start 2 and 2 rows each need 10 rows,
                    // so a 4-row area gets 6 inserted.
                    while (n < (col.size() - start) * info.getRows()) {
                        String newStr = null;
                        if (add || expand.size() == 0) {
                            // Before the p-th insertion of a cycle, p rows have already been
                            // inserted above, so original template row p sits at Y + 2p. With rows
                            // 2 and Y 10, row 10 is copied and inserted at 10; then row 12, the
                            // second template row, is copied and inserted at 11.
                            newStr = new String(lines.get(parent.getY() + p * 2));
                            expand.add(newStr);
                        }
                        if (k >= expand.size()) {
                            k = 0;
                        }
                        // k cycles through the stored copies, so inserted rows repeat the template
                        // rows in order.
                        newStr = expand.get(k++);
                        // Inserting at Y + p keeps the caption and header above in place and
                        // pushes the footer rows down.
                        lines.add(parent.getY() + p, newStr);
                        n++;
                        p++;
                        if (p == parent.getRows()) {
                            p = 0;
                        }
                    }
                } else {
                    //**********************************************************
                    // Расширяем масштабируемую область, если лист уже изменён
                    //**********************************************************
                    int p = 0;
                    int k = 0;
                    boolean add = false;
                    if (expand == null) {
                        expand = new LinkedList<String>();
                        add = true;
                    }
                    // When the report already holds written rows, the loop runs while n is at most
                    // the needed count, so it ends with one row more than the loop for an
                    // unwritten report would add.
                    while (n <= (col.size() - start) * info.getRows()) {
                        String newStr = null;
                        if (add || expand.size() == 0) {
                            newStr = new String(lines.get(parent.getY() + p * 2));
                            expand.add(newStr);
                        }
                        if (k >= expand.size()) {
                            k = 0;
                        }
                        newStr = expand.get(k++);
                        lines.add(parent.getY() + p, newStr);
                        n++;
                        p++;
                        if (p == parent.getRows()) {
                            p = 0;
                        }
                    }
                }
            }
            //**********************************************************
            // Если коллекция не помещается в область, оставляем место
            // под надпись о продолжении на обороте
            //**********************************************************
            if (col.size() * info.getRows() > n && parent.getTurn()) {
                n = n - info.getRows();
                setHashTurn(parent.getName(), true);
            } else {
                setHashTurn(parent.getName(), false);
            }
            int i = 0;
            // Elements before start are skipped without being written.
            for (int j = 0; j < start && iterator.hasNext(); j++) {
                iterator.next();
            }
            // A fixed area stops after n rows of slots; an expanding one keeps writing until the
            // elements run out, with fillArea refusing rows past the end of the template.
            while (iterator.hasNext() && (i < n || parent.getExpand())) {
                // Количество реально выведенных строк
                int p = fillArea(new Rectangle(info.getX(), info.getY() + i, info.getCols() - info.getX() - 1,
                        info.getRows()), get(iterator.next(), info.getProperties(), info.getPattern()),
                        info.getAlign(), info.getDelimiter(), info.isSkipDelimiterIfEmpty(), info.getEnum(), info);
                // Rows the item actually wrote are recorded as filled, and the rest of its slot is
                // marked for deletion. For example, a 3-row slot at row 20 whose text fits on one
                // line adds 20 to filled, and 21 and 22 to delete.
                for (int j = info.getY() + i; j < info.getY() + i + p; j++) {
                    filled.add(j);
                }
                for (int j = info.getY() + i + p; j < info.getY() + i + info.getRows(); j++) {
                    delete.add(j);
                }
                i += info.getRows();
            }
            // Если коллекция не поместилась, последние строки области заменяем надписью о продолжении на обороте
            if (col.size() * info.getRows() > parent.getRows() && 
                        !parent.getExpand() && parent.getTurn()) {
                // The notice slot is as tall as one item: its upper rows are blanked and the
                // notice is centered on the area's last row. With the area at row 10, 5 rows and
                // 2-row items, row 13 is blanked and the notice goes on row 14.
                int rows = info.getRows();
                for (int p = 1; p < rows; p++) {
                    this.fillArea(new Rectangle(parent.getX(), parent.getY() + parent.getRows() - 1 - p,
                                    parent.getCols() - parent.getX() - 1, 1), new String[] {"  "}, "center", "\n",
                                    info.isSkipDelimiterIfEmpty(), info.getEnum(), info);

                }
                this.fillArea(new Rectangle(parent.getX(), parent.getY() + parent.getRows() - 1,
                                parent.getCols() - parent.getX() - 1, 1), new String[] {"СМ. ОБОРОТ"}, "center", "\n",
                                info.isSkipDelimiterIfEmpty(), info.getEnum(), info);
            }
        }
    }

    /**
     * Processes the children of a container area, then packs its unused rows if the area asks for
     * it.
     */
    private void parseChilds(Node node) {
        AreaNodeInfo cur = (AreaNodeInfo) NodeInfoFactory.getTagInfo(node);
        NodeList nodes = node.getChildNodes();
        // first stays true only until the first area child has been seen, whether or not its
        // condition let it build.
        boolean first = true;
        // Each call, nested ones included, starts with empty delete and filled sets, so packing at
        // the end sees only rows marked since that point.
        delete.clear();
        filled.clear();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                INodeInfo info = NodeInfoFactory.getTagInfo(n);

                if (info instanceof AreaNodeInfo) {
                    AreaNodeInfo tag = (AreaNodeInfo) info;
                    AreaNodeInfo parent = (AreaNodeInfo) tag.getParent();

                    String condition = tag.getCondition();
                    boolean build = true;
                    if (condition != null) {
                        // A condition must have the form left!=right; any other shape throws
                        // IllegalStateException and stops the mapping. Both sides are resolved as
                        // properties, the right side's literal text is used only when it resolves
                        // to null, and the area is built when the two differ.
                        String[] parts = condition.split("!=");
                        if (parts.length != 2) {
                            throw new IllegalStateException("Condition " + condition + " is not valid.");
                        }
                        String left = get(instance, parts[0], tag.getPattern());
                        String right = get(instance, parts[1], tag.getPattern());
                        if (right == null) {
                            right = parts[1];
                        }
                        build = !right.equals(left);
                    }

                    if (build) {
                        if (tag.hasChilds()) {
                            // The instance is switched to the start-th element of the parent's
                            // collection while the nested children are parsed, then restored, so
                            // those children read that element's properties; a collection with no
                            // element at start skips them.
                            Instance tmp = instance;
                            Integer start = 0;
                            // Unlike in proccessCollectionNode, a start that neither parses nor
                            // resolves to a number is not caught here, and the
                            // NumberFormatException leaves the method.
                            try {
                                start = Integer.valueOf(parent.getStart());
                            } catch (Exception e) {
                                // Start point is property
                                start = Integer.valueOf(get(null, parent.getStart(), tag.getPattern()));
                                if (start == null) {
                                    start = 0;
                                }
                            }
                            Collection<Instance> col = (Collection<Instance>) getInstance(instance, parent.getProperties()[0]);
                            Iterator<Instance> iterator = col.iterator();
                            for (int j = 0; j < start && iterator.hasNext(); j++) {
                                iterator.next();
                            }
                            if (iterator.hasNext()) {
                                instance = iterator.next();
                                parseChilds(n);
                            }
                            instance = tmp;
                        } else {
                            // first tells proccessCollectionNode whether this leaf may expand the
                            // template.
                            proccessCollectionNode(n, first);
                        }
                    }
                    first = false;
                }
                if (info instanceof ExternalNodeInfo) {
                    ExternalNodeInfo tag = (ExternalNodeInfo) info;
                    String condition = tag.getCondition();
                    // External children follow the same "true" condition and turn rules as
                    // top-level external elements.
                    if (condition == null || "true".equals(get(instance, condition, null))) {
                        AreaNodeInfo parent = (AreaNodeInfo) tag.getParent();
                        log.debug("External node " + tag.getPath());

                        if ((!tag.getIsTurn()) || (tag.getIsTurn() && getHasTurn(tag.getName()))) {
                            // Start point
                            Integer start = 0;
                            try {
                                // Start and length each take a number or a value holding one; as
                                // with a nested container's start, a value that does not parse is
                                // not caught.
                                start = Integer.valueOf(tag.getStart());
                            } catch (Exception e) {
                                // Start point is property
                                start = Integer.valueOf(get(null, tag.getStart(), null));
                                if (start == null) {
                                    start = 0;
                                }
                            }
                            // Length
                            Integer length = 0;
                            try {
                                length = Integer.valueOf(tag.getLength());
                            } catch (Exception e) {
                                // Length is property
                                length = Integer.valueOf(get(null, tag.getLength(), null));
                                if (length == null) {
                                    length = 0;
                                }
                            }
                            Collection<Instance> col = (Collection<Instance>) getInstance(instance,
                                    parent.getProperties()[0]);

                            // The range is cut at the end of the collection: size 10, start 2 and
                            // length 20 give length 8.
                            if (length == null || start + length >= col.size()) {
                                length = col.size() - start;
                            }
                            // Link to report template

                            Report report = reports.get(tag.getName());
                            try {
                                if (report == null) {
                                    report = ReportBuilder.createReport(tag.getPath(), instance);
                                }
                                if (tag.getGroup() != null && !"".equals(tag.getGroup())) {
                                    report.setGroup(tag.getGroup());
                                }
                                // The ware number is the one-based position of the range's first
                                // element.
                                report.setWare(start + 1);
                                report.setPageHeight(pageHeight);
                                report.setPageWidth(pageWidth);
                                // Attributes
                                report.setAttributes(values);
                                Object[] objs = col.toArray();
                                report.setName(tag.getName());
                                // Elements are applied from the last in the range back to the
                                // start-th, each by walking this element again against the same
                                // child report, so the start-th element writes last.
                                for (int j = start + length - 1; j >= start && j < col.size(); j--) {
                                    report.setInstance((Instance) objs[j]);
                                    report.start(n);
                                    // The named attribute is dropped from the shared map after
                                    // each element, so the next element cannot read it from the
                                    // map.
                                    if (tag.getDelete() != null) {
                                        values.remove(tag.getDelete());
                                    }
                                }
                                reports.put(tag.getName(), report);
                                setHashTurn(tag.getName(), false);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
        // Marked rows that no item wrote are removed in ascending order, with k counting rows
        // already removed so later indices shift down: marked rows 12 and 15 remove row 12, then
        // row 14.
        if (cur.isPack()) {
            int k = 0;
            List<Integer> list = new ArrayList<Integer>(delete);
            Collections.sort(list);
            for (Integer i : list) {
                if (!filled.contains(i) && i - k < lines.size()) {
                    lines.remove(i - k);
                    k++;
                }
            }
        }
    }

    /**
     * Adds value into specified area
     *
     * @param rect   area to fill
     * @param val    values to add
     * @param align  alignment of the value
     * @param delimiter delimiter between values
     * @param isSkipDelimiter - Если параметр true, то пустые элементы из массива значений печатаются не будут
     * @param num - Если параметр true, то строки нумеруются
     * @param info - нужен для получения границ подстроки
     * @return количество реально выпечатанных строк
     */
    int fillArea(Rectangle rect, String[] val, String align, String delimiter, Boolean isSkipDelimiter, Boolean num, NodeInfo info) {
        // Writes val into the rectangle and returns how many rows it wrote. An empty value splits
        // into no pieces, so it writes nothing, returns 0 and leaves changed as it was.
        String value = val[0];
        List<String> values = null;
        // Later values are joined to the first with the delimiter. When skipping, null or empty
        // ones are left out, so A, an empty value and B with ", " give "A, B" instead of "A, , B";
        // the first value is always kept.
        for (int i = 1; i < val.length; i++) {
            if (isSkipDelimiter) {
                if (val[i] != null && val[i].length() != 0) {
                    value += delimiter + val[i];
                }
            } else {
                value += delimiter + val[i];
            }
        }
        if (info instanceof AreaNodeInfo) {
            AreaNodeInfo ani = (AreaNodeInfo) info;
            // The substring offsets cut the joined text and are clamped to its length: a start
            // past the end gives an empty value, and an end past the end keeps everything from the
            // start.
            int[] substring = ani.getSubstring();
            if (substring != null) {
                if (substring[0] >= value.length()) {
                    value = "";
                } else if (substring[1] >= value.length()) {
                    value = value.substring(substring[0]);
                } else {
                    value = value.substring(substring[0], substring[1]);
                }
            }
        }
        values = split(value, rect.width, align, num);
        int i = rect.y;
        int k = 0;
        for (String v : values) {
            // Writing stops at the rectangle's height or the template's last row, whichever comes
            // first; surplus pieces are dropped.
            if (i >= lines.size() || i >= rect.y + rect.height) {
                break;
            }
            k++;
            String line = lines.get(i);
            String newLine = null;
            // The piece replaces columns x to x + width - 1, so "abcdefghij" with x 2, width 3 and
            // piece "XYZ" becomes "abXYZfghij". When the line does not reach past that range, the
            // line ends with the piece.
            if ((rect.x + rect.width) >= (line.length())) {
                newLine = line.substring(0, rect.x) + v;
            } else {
                newLine = line.substring(0, rect.x) + v + line.substring(rect.x + rect.width);
            }
            lines.set(i, newLine);
            setChanged(true);
            i++;
        }
        return k;
    }

    /**
     * Split string into lines
     * <p/>
     * It can add white spaces to complete line
     *
     * @param s      string to split
     * @param align
     * @return aligned lists
     */
    private List<String> split(String s, int length, String align, Boolean num) {
        // Breaks text at newlines, numbers the lines "1-", "2-" and so on when num is set, drops a
        // trailing carriage return, then cuts each line into pieces of exactly length characters,
        // padding the last one.
        List<String> list = new LinkedList<String>();
        String[] splited = s.split("\n");
        for (int j = 0; j < splited.length; j++) {
            if (num) {
                s = (j + 1) + "-" + splited[j];
            } else {
                s = splited[j];
            }
            // Numbering is applied before this check, so only an unnumbered empty line yields no
            // piece at all.
            if (!"".equals(s) && s.charAt(s.length() - 1) == '\r') {
                s = s.substring(0, s.length() - 1);
            }
            for (int i = 0; i < s.length(); i += length) {
                String tmp = null;
                if (i + length > s.length()) {
                    tmp = s.substring(i);
                } else {
                    tmp = s.substring(i, i + length);
                }

                // Padding goes on the right for any align other than right or center, on the left
                // for right, and alternately right then left for center, so an odd surplus lands
                // on the right: "ab" centered in width 5 becomes " ab  ".
                boolean odd = true;
                if (align.equals("right")) {
                    odd = false;
                }
                while (tmp.length() < length) {
                    tmp = odd ? tmp + " " : " " + tmp;
                    if (align.equals("center")) {
                        odd = !odd;
                    }
                }
                list.add(tmp);
            }
        }
        return list;
    }

    /**
     * Resolves each property against the same object and pattern, keeping positions.
     */
    private String[] get(Object obj, String[] properties, String pattern) {
        String[] ret = new String[properties.length];
        for (int i = 0; i < ret.length; i++) {
            ret[i] = get(obj, properties[i], pattern);
        }
        return ret;
    }

    /**
     * The attribute map is tried first, then the object, and a missing value reads as an empty
     * string. Carriage-return-newline pairs and tabs become spaces, while lone newlines survive
     * and later make fillArea start new rows.
     */
    private String get(Object object,  String property, String pattern) {
        Object obj = values.get(property);

        if (obj == null) {
            obj = getInstance(object, property);
        }

        String value = "";
        ValueAttribute attr = null;
        // For an Instance, the attribute metadata passed to the fallback formatter is looked up by
        // property name on its type.
        if (object instanceof Instance) {
            Instance in = (Instance) object;
            attr = (ValueAttribute) in.getType().getAttribute(property);
        }

        if (obj != null) {
            value = format(obj, pattern, attr, object);
        }
        value = value.replaceAll("\r\n", " ").replaceAll("\t", " ");
        return value;
    }

    /**
     * The attribute map wins. Otherwise the kind of property picks one lookup: Util.get for a
     * plain name on an Instance, a doclet helper for ${...} names, or a reflected no-argument
     * getter for other objects. Failed lookups give null.
     */
    private Object getInstance(Object object, String property) {
        Object obj = values.get(property);
        if (obj != null) {
            return obj;
        }
        if (!isDoclet(property) && object instanceof Instance) {
            // An attribute the builder sets only in some cases (hasDescriptions1 of a ware without
            // descriptions) is no path of the document either, and reads as empty.
            try {
                obj = Util.get((Instance) object, property);
            } catch (IllegalArgumentException e) {
                return null;
            }
        } else if (isDoclet(property)) {
            // A doclet ${name} is served by the helper stored under "#${name}", whose one-argument
            // getter receives the current object: ${total} calls getTotal(object) on the entry
            // "#${total}". Errors leave the result null.
            Object o = values.get("#" + property);
            String p = property.substring(2, property.length() - 1);
            try {
                Method method = o.getClass().getMethod("get" + p.toUpperCase().substring(0, 1) + p.substring(1), Object.class);
                obj = method.invoke(o, object);
            } catch (Exception e) {
                // ignored
            }
        } else {
            try {
                // For a non-Instance object, property total calls getTotal() by reflection; a null
                // object or a missing method yields null.
                Method method = object.getClass().getMethod("get" + property.toUpperCase().substring(0, 1) + property.substring(1));
                obj = method.invoke(object);
            } catch (Exception e) {
                return null;
            }
        }
        return obj;
    }

    private boolean isDoclet(String name) {
        if (name != null && name.startsWith("${") && name.endsWith("}")) {
            return true;
        }
        return false;
    }

    /**
     * Set report attribute
     *
     * @param name  attribute's name
     * @param value attribute's value
     */
    public void setAttribute(String name, Object value) {
        // Child reports built after this share the same map, so they also see the attribute.
        values.put(name, value);
    }

    /**
     * Set report attributes
     *
     * @param attributes attributes
     */
    void setAttributes(Map<String, Object> attributes) {
        // Keeps the given map itself rather than a copy, so later changes on either side are
        // visible to both.
        values = attributes;
    }

    public Boolean getChanged() {
        return changed;
    }

    public void setChanged(Boolean changed) {
        this.changed = changed;
    }

    /**
     * Compare two reports.<br>
     * This method compares report names
     *
     * @param obj report to compare
     * @return positive number if one report is more, zero if report is equal and negative number if one report is less
     */
    public int compareTo(Object obj) {
        // Against anything but a report, this report always compares as smaller.
        if (!(obj instanceof Report)) {
            return -1;
        }
        Report report = (Report) obj;
        return getName().compareTo(report.getName());
    }

    /**
     * Doubles with a pattern use English number formatting with the grouping commas stripped;
     * dates with a pattern use it as a SimpleDateFormat pattern; everything else goes to Format.c
     * with the attribute.
     */
    private String format(Object obj, String pattern, ValueAttribute attr, Object parentObject) {
        if (obj instanceof Double && pattern != null) {
            NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);

            // A pattern such as double2 sets at least that many fraction digits and at most 12, so
            // 1234.5 becomes "1,234.50" and then "1234.50".
            if (pattern.substring(0, 6).equals("double")) {
                nf.setMinimumFractionDigits(Integer.parseInt(pattern.substring(6, pattern.length())));
                nf.setMaximumFractionDigits(12);
            } else if (pattern.equals("paymentBase")) {
                double base = (Double) obj;
                String unit = (String) getInstance(parentObject, "unit");
                if (unit == null || "".equals(unit) || "%".equals(unit)) {
                    // По умолчанию
                } else {
                    if (base >= 0.1) {
                        nf.setMinimumFractionDigits(2);
                        nf.setMaximumFractionDigits(2);
                    } else {
                        nf.setMinimumFractionDigits(4);
                        nf.setMaximumFractionDigits(4);
                    }
                }
            } else {
                // Any other pattern prints up to 12 fraction digits without trailing zeros.
                nf.setMinimumFractionDigits(0);
                nf.setMaximumFractionDigits(12);
            }
            return nf.format(obj).replaceAll(",", "");
        } else if (obj instanceof Date && pattern != null) {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern);
            return sdf.format(obj);
        } else {
            return Format.c(obj, attr);
        }
    }

    /**
     * Names never flagged read as false.
     */
    private Boolean getHasTurn(String name) {
        Boolean value = turns.get(name);
        return value == null ? false : value.booleanValue();
    }

    private void setHashTurn(String key, Boolean value) {
        turns.put(key, value);
    }

    /**
     * Метод для выполнения поузловой разбивки строк в колонки
     * из одного файла формы
     */
    public void formColumns() {
        // Строки будущей формы
        List<String> newLines = new LinkedList<String>();
        // Строк в шапке, подвале, оглавлении суммарно
        int chf = caption + header + footer;
        // Счетчик всех узлов, без учета шапки, подвала и оглавления
        int recCount = lines.size() - chf;
        // Количество строк в колонке
        int recCountNew = (recCount % columns) == 0 
                                ?
                                recCount / columns 
                                :
                                recCount / columns + 1;
        // Реальное количество колонок на первой странице
        int colCount = recCount > columns ? columns : recCount;
        // Высота, которая используется на этой странице без учета шапки/подвала
        int linesOnPage;
        // Строк на странице
        int recOnPage;
        // Body rows are dealt column by column: 7 rows in 3 columns make columns of up to 3. A
        // column holds at most pageHeight - chf - 5 rows per page, for example 45 with page height
        // 60 and 10 fixed rows, and a longer body continues in further blocks of rows.
        if (recCountNew > pageHeight - 4 - chf - 1) {
            // Заполняем лист полностью минус шапка и минус подвал
            linesOnPage = pageHeight - 4 - chf - 1;
            // Количество строк на странице
            recOnPage = linesOnPage * colCount;
        } else {
            // Листа хватит для печати всех строк
            linesOnPage = recCountNew;
            recOnPage = recCount;
        }
        // currRecord is the index in the old lines of the current page's first body row.
        int currRecord = caption + header;
        boolean hasNextPage = true;
        // Заполняем оглавление
        for (int i = 0; i < caption; i++) {
             newLines.add(lines.get(i));
        }
        // Заполняем шапку, повторяя её для каждой колонки
        for (int i = 0; i < header; i++) {
            String line = "";
            // Each header row is repeated once per column so the columns get headings side by
            // side; the caption is copied once.
            for (int k = 0; k < colCount; k++) {
                line += lines.get(caption + i);
            }
            newLines.add(line);
        }
        // Пока есть лист
        while (hasNextPage) {
            // Строку выбираем через каждые linesOnPage
            for (int i = 0; i < linesOnPage; i++) {
                // linesOnPage*colCount - не больше, чем минус шапка и подвал
                String line = "";
                // Row i of a page joins records i, i + linesOnPage, i + 2·linesOnPage and so on,
                // up to the end of the body: with 7 rows in 3 columns, row 0 joins records 0, 3
                // and 6, and row 1 joins 1 and 4.
                for (int j = 0; j < linesOnPage * colCount && j < lines.size() - footer - i - currRecord; j = j + linesOnPage) {
                    line += lines.get(j + i + currRecord);
                }
                newLines.add(line);
            }
            // Переместились на linesOnPage*colCount строк
            currRecord += linesOnPage * colCount;
            // Another page follows while currRecord stays below lines.size() minus chf; recCount
            // then drops by the rows placed, and the column height and count are recomputed for
            // the remainder.
            if (currRecord < (lines.size() - chf)) {
                // есть следующий лист
                hasNextPage = true;
                // Осталось не размещенных строк
                recCount -= recOnPage;
                recCountNew = (recCount % columns) == 0 ? recCount / columns : recCount / columns + 1;
                colCount = recCount > columns ? columns : recCount;
                if (recCountNew > pageHeight - 4 - chf - 1) {
                    linesOnPage = pageHeight - 4 - chf - 1;
                    recOnPage = linesOnPage * colCount;
                } else {
                    linesOnPage = recCountNew;
                    recOnPage = recCount;
                }
            } else {
                // листов не осталось
                hasNextPage = false;
            }
        }
        // Заполняем подвал
        for (int i = footer; i > 0; i--) {
            String line = lines.get(lines.size() - i);
            int k = colCount;
            int numLast = 0;
            // Если последняя колонка заполнена не полностью, строку подвала для неё
            // дописываем к строке с номером numLast, а в конце повторяем на раз меньше
            if (recCount % colCount != 0) {
                // When the last column is shorter, its footer copy is appended to the body row
                // just below its last record, and the footer row itself gets one copy fewer. With
                // 7 records in columns of 3, the first footer line joins body row 1 and the next
                // footer line joins row 2.
                k--;
                numLast = newLines.size() - (recCountNew - (recCount % recCountNew));
            }
            if (numLast > 0) {
                newLines.set(numLast, newLines.get(numLast) + line);
            }
            // Повторяем строку подвала для остальных колонок
            while (--k > 0) {
                // The loop adds k - 1 copies to the one already held, giving one copy per full
                // column.
                line += lines.get(lines.size() - i);
            }
            newLines.add(line);
        }
        // The same list object is refilled, so anyone holding getLines sees the columned layout.
        lines.clear();
        lines.addAll(newLines);
    }

    public void setColumns(int columns) {
        this.columns = columns;
    }

    public int getColumns() {
        return columns;
    }

    /**
     * Метод для определения количества строк текущего объекта
     */
    public int getSize() {
        // Counts rows after any expansion, packing or column layout done so far.
        return lines.size();
    }

    /**
     * Метод для замены надписи о продолжении на обороте надписью о дополнении
     * в областях указанных отчетов
     */
    public void applyBackReports(String mappings, List<String> addReports) {
        // Reads the same mapping file as apply. A top-level area qualifies when it has a name
        // listed in addReports and the attribute named by its hasTurn holds the string "true"; a
        // Boolean value there does not match.
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            // Внешние сущности в разметке не загружаются
            builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder builder = builderFactory.newDocumentBuilder();
            // Получаем DOM-дерево файла разметки
            String uri = new File(CacheManager.getValue(CacheManager.KEYS.REPORT_TXT) + "/" + mappings).toURI().toString();
            Document document = builder.parse(uri);
            Node parent = document.getElementsByTagName("mappings").item(0);
            // Список потомков
            NodeList childNodes = parent.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);
                if (node.getNodeType() != Node.ELEMENT_NODE) {
                    continue;
                }
                if (node.getNodeName().equals("area")) {
                    AreaNodeInfo info = (AreaNodeInfo) NodeInfoFactory.getTagInfo(node);
                    if ((info.getName() != null && !"".equals(info.getName()) && addReports.contains(info.getName())) && 
                            "true".equals(values.get(info.getHasTurn()))) {
                        // Далее складываем все строки в набор строк данной области
                        String[] val = new String[1];
                        // The area's current text is read back and written again with the
                        // supplement wording; areas without a notice stay as they are.
                        val[0] = formVal(info.getX(), info.getY(), info.getCols(), info.getRows());
                        if (val[0] != null) {
                            fillArea(new Rectangle(info.getX(), info.getY(), info.getCols() - info.getX() - 1, info.getRows()), 
                                    val, info.getAlign(), info.getDelimiter(), info.isSkipDelimiterIfEmpty(), info.getEnum(), info);
                        }
                    } else {
                        // Если не подходит, то попробуем взять дочерние ноды.
                        if (info.hasChilds()) {
                            // Areas that do not qualify are searched through their nested
                            // elements.
                            parseChildsBackReports(node, addReports);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Метод для склеивания всех строк в область
     * заполнения данными и их проверки
     */
    private String formVal(int x, int y, int cols, int rows) {
        // Joins the area's rows, columns x through cols - 2, into one string and replaces the
        // first continuation notice with the supplement notice, trying the spaced spelling before
        // the unspaced one. Returns null when neither occurs.
        String result = "";
        String find = "СМ. ОБОРОТ";
        String replace = "СМ. ДОПОЛНЕНИЕ";
        for (int i = y; i < y + rows; i++) {
            // The cut is cols - x - 1 characters wide, matching the fillArea rectangle, so
            // refilling rewraps the same field.
            String line = lines.get(i).substring(x, cols - 1);
            result = result.concat(line);
        }
        int pos = result.indexOf(find);
        if (pos == -1) {
            find = "СМ.ОБОРОТ";
            replace = "СМ.ДОПОЛНЕНИЕ";
            pos = result.indexOf(find);
        }
        if (pos == -1) {
            return null;
        } else {
            // Если область из одной строки и перед надписью только пробелы
            if (rows == 1) {
                // A one-row area holding only blanks before the notice gets the bare replacement,
                // which fillArea then aligns. Otherwise the surrounding text is kept and, in a
                // multi-row area, rewrapped over all its rows.
                boolean isEmpty = true;
                for (int i = 0; i < pos; i++) {
                    if (result.charAt(i) != ' ') {
                        isEmpty = false;
                        break;
                    }
                }
                if (isEmpty) {
                    return replace;
                }
            }
            return result.substring(0, pos) + replace + result.substring(pos + find.length());
        }
    }


    private void parseChildsBackReports(Node node, List<String> addReports) {
        // Applies the qualifying test of applyBackReports at every depth and also searches the
        // children of external elements, but every rewrite goes to this report's own rows.
        NodeList nodes = node.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node n = nodes.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                INodeInfo info = NodeInfoFactory.getTagInfo(n);
                if (info instanceof AreaNodeInfo) {
                    AreaNodeInfo tag = (AreaNodeInfo) info;
                    if ((tag.getName() != null && !"".equals(tag.getName()) && addReports.contains(tag.getName())) && "true".equals(values.get(tag.getHasTurn()))) {
                        String[] val = new String[1];
                        val[0] = formVal(tag.getX(), tag.getY(), tag.getCols(), tag.getRows());
                        if (val[0] != null) {
                            fillArea(new Rectangle(tag.getX(), tag.getY(), tag.getCols() - tag.getX() - 1, tag.getRows()), 
                                    val, tag.getAlign(), tag.getDelimiter(), tag.isSkipDelimiterIfEmpty(), tag.getEnum(), tag);
                        }
                    } else {
                        // Если не подходит, то попробуем взять дочерние ноды.
                        if (tag.hasChilds()) {
                            parseChildsBackReports(n, addReports);
                        }
                    }
                }
                // Если это ExternalNodInfo, то мы должны взять дочерние ноды этого узла
                if (info instanceof ExternalNodeInfo) {
                    parseChildsBackReports(n, addReports);
                } 
            }
        }
    }

    /**
     * Перемещаем лист на задник
     * @param r
     */
    public void formBack(Report r) {
        // Adds r to the Page returned by getBackPage.
        backPage.addReport(r);
    }

    public List<String> getLines() {
        // Returns the live list, so changes made by the caller alter the report.
        return lines;
    }

    public void setPageHeight(int pageHeight) {
        this.pageHeight = pageHeight;
    }
    
    public int getPageHeight() {
        return pageHeight;
    }

    public void setPageWidth(int pageWidth) {
        this.pageWidth = pageWidth;
    }
    
    public int getPageWidth() {
        return pageWidth;
    }
    
    /**
     * Опредеяем высоту и ширину листа по его содержанию
     */
    public void setPageHeightAndWidth() {
        // Derives the page size from the content: the height is the row count and the width the
        // length of the first row, both 0 for an empty template.
        pageHeight = lines.size();
        if (lines.size() > 0) {
            pageWidth = lines.get(0).length();
        } else {
            pageWidth = 0;
        }
    }

    public void setWare(int ware) {
        this.ware = ware;
    }

    public int getWare() {
        return ware;
    }

    public Page getBackPage() {
        return backPage;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getGroup() {
        return group;
    }
    
    /**
     * Метод для получения количества строк в группе шаблонов
     * @param group - наименование группы
     * @return - суммарное количество строк в группе шаблонов
     */
    public int getGroupSize(String group) {
        int res = 0;
        // Sums the rows of changed child reports in the group: two written reports of 12 and 8
        // rows give 20, while an unwritten one adds nothing.
        for (Report report : reports.values()) {
            if (group.equals(report.getGroup()) && report.getChanged()) {
                res += report.getSize();
            }
        }
        return res;
    }

    /**
     * Метод для возврата набора шаблонов,
     * относящихся к данной группе
     * @param group - наименование группы
     */
    public List<Report> getGroupReports(String group) {
        // Same group and changed filter as getGroupSize, returned sorted by name.
        List<Report> reports = new LinkedList<Report>();
        for (Report report : this.reports.values()) {
            if (group.equals(report.getGroup()) && report.getChanged()) {
                reports.add(report);
            }
        }
        Collections.sort(reports);
        return reports;
    }
    
    public int getCaption() {
        return caption;
    }

    public int getHeader() {
        return header;
    }

    public int getFooter() {
        return footer;
    }
    
}
