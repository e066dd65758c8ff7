/*
 * Activity that does no work of its own: each call builds a fresh RecomputeCostsByDate control and
 * hands it the context, mapping, request, response and parameters unchanged, so any behaviour
 * change belongs in that control.
 */
package com.torvaren.customs.activity.dt;

import com.torvaren.customs.controls.RecomputeCostsByDate;
import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionMapping;

public class RecomputeCostsByDateConfirmation implements Activity {

    public RecomputeCostsByDateConfirmation() {
    }

    public void process(Context ctx,
                        ActionMapping mapping,
                        HttpServletRequest request,
                        HttpServletResponse response,
                        Parameters param) throws Exception{
        RecomputeCostsByDate control = new RecomputeCostsByDate();
        control.control(ctx, mapping, request, response, param);
    }

}
