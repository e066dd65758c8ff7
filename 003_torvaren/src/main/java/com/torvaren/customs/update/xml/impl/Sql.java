/*
 * Runs one stored SQL statement as an update step. update skips a completed tick, calls working,
 * executes the tick's value on the Hibernate session's JDBC connection, then calls commit.
 * toString writes the tick back as an sql XML element.
 */
package com.torvaren.customs.update.xml.impl;

import com.torvaren.customs.update.Configuration;
import com.torvaren.customs.update.Task;
import com.torvaren.customs.update.UpdateException;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.hibernate.Session;

public class Sql  extends AbstractTick 
{
    private static Logger log = Logger.getLogger( Sql.class.getName() );

    /**
     * The value constructor chains here, so every instance gets type "sql".
     */
    public Sql(){
        setType("sql");
    }
    
    public Sql(String val){
        this();
        setValue(val);
    }
    
    @Override
    public void rollback(Configuration conf) {
        // Only calls the tick's uncommit; the database is not touched.
        uncommit();
    }

    @Override
    public void init() {    }

    @Override
    public Task update(Configuration conf) throws UpdateException {
        // Both paths return null, so no follow-up task is returned.
        if(isCompleted())
            return null;
        log.info("Start SQL Tick : "+getId());
        working();
        execute(conf);
        commit();
        return null;
    }
    
    private void execute(Configuration conf) throws UpdateException {
        Connection con = null;
        Statement st = null;
        try {
            Session session = conf.getSession();
            con = session.connection();
            st = con.createStatement();
            log.info(getValue());
            st.execute(getValue());
            st.close();
            con.commit();
        } catch (SQLException e) {
            e.printStackTrace();
            throw new UpdateException("Невозможно выполнить SQL операцию. Tick ID=" + getId() );
        }
        finally {
            // Runs on both paths; errors here are only printed.
            try {
                if( st != null )
                    st.close();
            } catch (SQLException e) {
                e.printStackTrace();
            }
            try {
                if( con != null && !con.isClosed() )
                    con.commit();
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        commit();
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("<sql ");
        sb.append("tickID=\"");
        // CDATA keeps quotes and angle brackets in the SQL unescaped.
        sb.append(getId()+"\"><![CDATA[");
        sb.append(getValue());
        sb.append("]]></sql>");
        sb.append(NEWLINE);
        return sb.toString();
    }

}
