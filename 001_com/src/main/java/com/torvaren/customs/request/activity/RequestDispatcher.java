package com.torvaren.customs.request.activity;

import com.torvaren.customs.util.Parameters;
import com.torvaren.ujs.engine.Activity;
import com.torvaren.ujs.engine.Context;
import com.torvaren.ujs.engine.Dispatcher;
import com.torvaren.ujs.engine.EngineInfo;
import com.torvaren.ujs.engine.UJSException;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.List;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.hibernate.Session;
import org.hibernate.Transaction;

/**
 * Класс диспетчера запросов.
 * <p>
 * Выбрасывается исключение уровня {@link UJSException}, если не
 * найдена команда для обработки
 * </p>
 */
public class RequestDispatcher extends Dispatcher
{
    private static final Logger LOG = Logger.getLogger(RequestDispatcher.class);

    /** Страница контекста: показывает то, что команда оставила в нём. */
    private static final String PAGE = "/WEB-INF/page.jsp";
    
    /**
     * Вызов диспетчера для перехода ctx в указанное состояние.
     * <p>
     * Для перехода в состояние в текущем контексте в параметрах запроса
     * должна быть команда; будет вызван метод process активности
     * по пути "path", описанному в Struts-config для этой команды.
     * <p>
     * При успешной обработке транзакция hibernate-сессии фиксируется.
     * Если команда не записала ответа сама (JSON, файл, печать), показывается
     * страница контекста; команды до входа в программу отвечают только тем,
     * что записали сами.
     * 
     * @throws UJSException если не найдена команда для обработки
     */
    public ActionForward execute(ActionMapping mapping, ActionForm form,
        HttpServletRequest request, HttpServletResponse response)
        throws Exception
    {
        EngineInfo info = new EngineInfo();
        Context ctx = initialize(request, info);
        LOG.info(request.getSession().getId());
        List<String> commands = info.getCommands();
        Parameters parameters = info.getParameters();
        Answer answer = new Answer(response);
        synchronized (ctx) {
            Context currentCtx = ctx;

            try {
                ActionForward forward = mapping.findForward(commands.get(0));
                if (forward == null) {
                    throw new UJSException(
                        "Неизвестная команда. Команда=" + commands.get(0));
                }

                Activity activity = getInstance(forward.getPath());

                LOG.info("Context id=" + currentCtx.getId());
                LOG.info(activity.getClass().getName());
                activity.process(currentCtx, mapping, request, answer,
                    parameters);

                currentCtx = currentCtx == null ? ctx : currentCtx;
            } catch (Exception ex) {
                LOG.error("", ex);
                throw ex;
            } finally {
                currentCtx = currentCtx == null ? ctx : currentCtx;
                currentCtx.putObject("param", parameters);
                request.setAttribute("_current_ctx", currentCtx);
            }

            commit(request.getSession());
            LOG.info("End of request dispatcher call");
            LOG.info(
                "---------------------------------------------------");
        }
        return answer.written || OPEN_COMMANDS.contains(commands.get(0)) ? null : new ActionForward(PAGE);
    }

    /**
     * Ответ, который отмечает, что команда пишет в него сама.
     */
    private static class Answer extends HttpServletResponseWrapper {
        private boolean written;

        Answer(HttpServletResponse response) {
            super(response);
        }

        @Override
        public ServletOutputStream getOutputStream() throws IOException {
            written = true;
            return super.getOutputStream();
        }

        @Override
        public PrintWriter getWriter() throws IOException {
            written = true;
            return super.getWriter();
        }
    }

    private void commit(HttpSession httpSession) throws Exception {
        Session hibernateSession = (Session) httpSession
            .getAttribute("hibernate_session");
        LOG.info("Hibernate session " + hibernateSession.toString());//NOPMD

        Transaction transaction = hibernateSession.getTransaction();
        if (transaction.isActive()) {
            transaction.commit();
            LOG.info("Commit transaction " + transaction);//NOPMD
        }
    }

}
