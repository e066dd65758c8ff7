/*
 * Accepts an uploaded update archive, saves it in the updates folder, unpacks it into a folder
 * named after the archive plus a millisecond timestamp, and parses the description there. If
 * unpacking or parsing fails, or an update with the same major and minor numbers is already
 * recorded, the archive and the folder are deleted. Otherwise the parsed update is stored with the
 * file name, the folder name and the server's local address and port.
 */
package com.torvaren.customs.update;

import com.torvaren.customs.update.xml.impl.CustomsUpdate;
import com.torvaren.customs.util.CacheManager;
import com.torvaren.customs.util.Parameters;
import com.torvaren.customs.util.Util;
import com.torvaren.customs.util.ZipUtil;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.struts.action.ActionMapping;
import org.configurator.Instance;
import org.configurator.Type;
import org.configurator.collection.PageableCollection;
import org.configurator.type.PredictableType;

public class UploadUpdate extends AbstractUpdate implements Activity {
    private static final String FILE_NAME = "fileName";

    public void process(Context ctx,
                        ActionMapping mapping,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        Parameters param) throws Exception {
        String updateDir = (String) CacheManager.getValue(CacheManager.KEYS.UPDATES);
        // The upload arrives as a FileItem under the fileName parameter, and its client-side name
        // is cut down to a bare file name.
        FileItem item = (FileItem) param.get(FILE_NAME);
        String name = parseName(updateDir, item.getName());

        File upd = new File(updateDir);
        // Creates the folder and any missing parents on the first upload.
        if (!upd.isDirectory())
            upd.mkdirs();

        item.write(new File(updateDir + "/" + name));

        //saving prefix to folder name
        String prefix = name + "_" + System.currentTimeMillis();

        CustomsUpdate up = null;

        // The timestamp keeps folders from repeated uploads of one archive apart; any failure here
        // removes both archive and folder before the exception is rethrown.
        try {
            //unzipping
            ZipUtil.uncompress(updateDir + "/" + name, updateDir + "/" + prefix);
            up = parse(updateDir + "/" + prefix);
        } catch (Exception e) {
            rollback(updateDir, name, prefix);
            throw e;
        }
        // A duplicate version is reported through the session message, not an exception, so the
        // method returns normally after cleanup.
        if (!verify(ctx, up)) {
            rollback(updateDir, name, prefix);
            return;
        }

        up.store(ctx.getTypeFactory(), name, prefix, request.getLocalAddr(), request.getLocalPort());
    }

    private boolean verify(Context ctx, CustomsUpdate up) {
        Type type = ctx.getTypeFactory().getType("UpdatesLog");
        Instance curr = type.newInstance();
        // The example record carries state 5 and the new update's major and minor numbers; with
        // page size 1 only the first match is fetched.
        Util.set(curr, new Short((short) 5), "state");
        Util.set(curr, new Integer(up.getVersion().getMajor()), "major");
        Util.set(curr, new Integer(up.getVersion().getMinor()), "minor");
        PredictableType ct = (PredictableType) curr.getType();
        ct.setPageSize(1);
        PageableCollection<Instance> col = (PageableCollection<Instance>) ct.filterByExample(
                "Update", curr).getInstances();
        if (col.size() > 0) {
            Instance in = col.iterator().next();
            List<String> list = new ArrayList<String>();
            short state = (Short) Util.get(in, "state");
            String tmp = "уже установлено.";
            // A matching record with state below 5 gives the "already uploaded" wording, otherwise
            // "already installed"; the list goes into the session under _control_errors_.
            if (state < 5)
                tmp = "уже загружено.";
            list.add("Невозможно загрузить. Обновление, версии " + Util.get(in, "version")
                    + ", " + tmp);
            ctx.putSessionObject("_control_errors_", list);
            return false;
        }
        return true;
    }

    private String check(String dir, String name) {
        File f = new File(dir + "/" + name);
        if (f.exists()) {
            // An existing file of that name gets a millisecond prefix, so upd.zip becomes
            // something like 1700000000000_upd.zip.
            name = System.currentTimeMillis() + "_" + name;
        }
        return name;
    }

    private String parseName(String dir, String name) {
        name = name.replace('/', '\\');
        if (name.lastIndexOf("\\") == -1) {
            return check(dir, name);
        } else {
            return check(dir, name.substring(name.lastIndexOf("\\") + 1));
        }
    }

    private void rollback(String updateDir, String name, String prefix) {
        Util.delete(updateDir + "/" + name);
        Util.delete(updateDir + "/" + prefix);
    }
}
