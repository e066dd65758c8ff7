/*
 * Builds a CustomsUpdate tree from SAX events for an update description. Container elements
 * (update-version, transaction and each tick kind) create an object, attach it to the update or to
 * the node above, and push it on the nodes stack, with currNode always the top; their end events
 * pop it. Leaf elements such as name, major or from open a fresh text buffer on start. Their end
 * event casts currNode to the expected type and stores the collected text there. The result is
 * read with getUpdate once parsing is done.
 */
package com.torvaren.customs.update.xml;

import com.torvaren.customs.update.xml.impl.AbstractCommand;
import com.torvaren.customs.update.xml.impl.Clazz;
import com.torvaren.customs.update.xml.impl.CopyFile;
import com.torvaren.customs.update.xml.impl.CopyFolder;
import com.torvaren.customs.update.xml.impl.CustomsUpdate;
import com.torvaren.customs.update.xml.impl.DeleteFile;
import com.torvaren.customs.update.xml.impl.DeleteFolder;
import com.torvaren.customs.update.xml.impl.Restart;
import com.torvaren.customs.update.xml.impl.Sql;
import com.torvaren.customs.update.xml.impl.SuspendCopy;
import com.torvaren.customs.update.xml.impl.Transaction;
import com.torvaren.customs.update.xml.impl.Version;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.LinkedList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * Парсер описания обновления. Метод getUpdate() возвращает
 * корневой компонент.
 */
public class UpdateHandler implements ContentHandler {
    /**
     * Text buffer for the element being read; it is null between elements, so characters outside a
     * leaf element are dropped.
     */
    private StringBuffer curBuf = new StringBuffer();
    /**
     * Created once and never reset, so parsing a second document with the same handler adds to the
     * same update.
     */
    private CustomsUpdate cu = new CustomsUpdate();
    //stack for nodes
    private List nodes = new LinkedList();
    /**
     * Top of the nodes stack, or null when the stack is empty; leaf and tick handling casts it, so
     * each element must appear inside the parent that the cast expects.
     */
    private Object currNode = null;

    public UpdateHandler() {
    }


    //ContentHandler interface methods
    public void setDocumentLocator(Locator locator) {
    }

    public void startDocument() throws SAXException {
    }

    public void endDocument() throws SAXException {
    }

    public void startPrefixMapping(String prefix, String uri) throws SAXException {
    }

    public void endPrefixMapping(String prefix) throws SAXException {
    }

    public void startElement(String namespaceURI, String localName,
                             String qualifiedName, Attributes atts) throws SAXException {
        // The version node is both set on the update and pushed, so name, description, major,
        // minor, version and date must be nested in update-version to reach it.
        if (qualifiedName.equals("update-version")) {
            Version v = new Version();
            cu.setVersion(v);
            nodes.add(v);
            currNode = v;
        } else if (qualifiedName.equals("name")) {
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals("description")) {
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals("major")) {
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals("minor")) {
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals("version")) {
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals("date")) {
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals("transaction")) {
            Transaction t = new Transaction();
            // The id attribute is optional; when it is absent, setId is not called.
            if (atts.getIndex("id") != -1) {
                t.setId(atts.getValue("id"));
            }
            cu.addTransaction(t);
            nodes.add(t);
            currNode = t;
        } else if (qualifiedName.equals(Tick.CLASS)) {
            Clazz c = new Clazz();
            if (atts.getIndex("tickID") != -1) {
                c.setId(atts.getValue("tickID"));
            }
            ((Transaction) currNode).addTick(c);
            nodes.add(c);
            currNode = c;
            // The buffer is opened here because the class text becomes the tick's value at the end
            // event.
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals(Tick.SQL)) {
            Sql s = new Sql();
            if (atts.getIndex("tickID") != -1) {
                s.setId(atts.getValue("tickID"));
            }
            ((Transaction) currNode).addTick(s);
            nodes.add(s);
            currNode = s;
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals(Tick.COPY_FILE)) {
            // No buffer is opened, since a copy-file's data comes from its file-name, from and to
            // children.
            CopyFile c = new CopyFile();
            if (atts.getIndex("tickID") != -1) {
                c.setId(atts.getValue("tickID"));
            }
            ((Transaction) currNode).addTick(c);
            nodes.add(c);
            currNode = c;
        } else if (qualifiedName.equals("file-name")) {
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals("from")) {
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals("to")) {
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals(Tick.COPY_FOLDER)) {
            CopyFolder c = new CopyFolder();
            if (atts.getIndex("tickID") != -1) {
                c.setId(atts.getValue("tickID"));
            }
            ((Transaction) currNode).addTick(c);
            nodes.add(c);
            currNode = c;
        } else if (qualifiedName.equals(Tick.DELETE_FILE)) {
            DeleteFile d = new DeleteFile();
            if (atts.getIndex("tickID") != -1) {
                d.setId(atts.getValue("tickID"));
            }
            ((Transaction) currNode).addTick(d);
            nodes.add(d);
            currNode = d;
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals(Tick.DELETE_FOLDER)) {
            DeleteFolder d = new DeleteFolder();
            if (atts.getIndex("tickID") != -1) {
                d.setId(atts.getValue("tickID"));
            }
            ((Transaction) currNode).addTick(d);
            nodes.add(d);
            currNode = d;
            curBuf = new StringBuffer();
        } else if (qualifiedName.equals(Tick.RESTART)) {
            // A restart node is itself a container: suspend-copy children are added to it rather
            // than to the transaction.
            Restart r = new Restart(true);
            if (atts.getIndex("tickID") != -1) {
                r.setId(atts.getValue("tickID"));
            }
            ((Transaction) currNode).addTick(r);
            nodes.add(r);
            currNode = r;
        } else if (qualifiedName.equals(Tick.SUSPEND_COPY)) {
            // suspend-copy has no tickID handling and must be nested in restart, since currNode is
            // cast to Restart.
            SuspendCopy c = new SuspendCopy();
            ((Restart) currNode).addTick(c);
            nodes.add(c);
            currNode = c;
        }
    }

    public void endElement(String namespaceURI, String localName, String qualifiedName) throws SAXException {
        // Leaf ends read curBuf before it is cleared at the bottom; major and minor go through
        // Integer.parseInt, so non-numeric text throws NumberFormatException out of the parser.
        if (qualifiedName.equals("update-version")) {
            removeLast();
        } else if (qualifiedName.equals("name")) {
            ((Version) currNode).setName(curBuf.toString());
        } else if (qualifiedName.equals("description")) {
            ((Version) currNode).setDescription(curBuf.toString());
        } else if (qualifiedName.equals("major")) {
            ((Version) currNode).setMajor(Integer.parseInt(curBuf.toString()));
        } else if (qualifiedName.equals("minor")) {
            ((Version) currNode).setMinor(Integer.parseInt(curBuf.toString()));
        } else if (qualifiedName.equals("version")) {
            ((Version) currNode).setVersion(curBuf.toString());
        } else if (qualifiedName.equals("date")) {
            try {
                // Dates must match yyyy-MM-dd; text that does not parse ends the parse with a
                // SAXException wrapping the ParseException.
                SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
                ((Version) currNode).setDate(f.parse(curBuf.toString()));
            } catch (ParseException e) {
                throw new SAXException(e);
            }
        } else if (qualifiedName.equals("transaction")) {
            removeLast();
        } else if (qualifiedName.equals(Tick.CLASS)) {
            ((Clazz) currNode).setValue(curBuf.toString());
            removeLast();
        } else if (qualifiedName.equals(Tick.SQL)) {
            ((Sql) currNode).setValue(curBuf.toString());
            removeLast();
        } else if (qualifiedName.equals(Tick.COPY_FILE)) {
            // copy-file, copy-folder, delete-file, restart and suspend-copy only pop, because
            // their data was stored by child elements.
            removeLast();
        } else if (qualifiedName.equals("file-name")) {
            ((AbstractCommand) currNode).setFileName(curBuf.toString());
        } else if (qualifiedName.equals("from")) {
            ((AbstractCommand) currNode).setFrom(curBuf.toString());
        } else if (qualifiedName.equals("to")) {
            ((CopyFile) currNode).setTo(curBuf.toString());
        } else if (qualifiedName.equals(Tick.COPY_FOLDER)) {
            removeLast();
        } else if (qualifiedName.equals(Tick.DELETE_FILE)) {
            removeLast();
        } else if (qualifiedName.equals(Tick.DELETE_FOLDER)) {
            ((DeleteFolder) currNode).setValue(curBuf.toString());
            removeLast();
        } else if (qualifiedName.equals(Tick.RESTART)) {
            removeLast();
        } else if (qualifiedName.equals(Tick.SUSPEND_COPY)) {
            removeLast();
        }
        // Clearing after every end, known element or not, means text after a child element and
        // before the parent's end is ignored.
        curBuf = null;
    }

    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text run in several calls, so text is appended rather than replaced.
        if (curBuf == null)
            return;
        curBuf.append(ch, start, length);
    }

    public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
    }

    public void processingInstruction(String target, String data) throws SAXException {
    }

    public void skippedEntity(String name) throws SAXException {
    }

    private void removeLast() {
        // Pops the top node if any and makes the new top current, so an unbalanced end leaves
        // currNode null instead of failing.
        if (nodes.size() > 0)
            nodes.remove(nodes.size() - 1);
        if (nodes.size() > 0)
            currNode = nodes.get(nodes.size() - 1);
        else
            currNode = null;
    }

    /**
     * Returns the same object that parsing fills in, so reading it mid-parse gives a partial
     * update.
     */
    public CustomsUpdate getUpdate() {
        return cu;
    }
}
