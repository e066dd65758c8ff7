package by.zenvilio.ecd.service;

/*
 * Stand-in for the bean of the customs electronic-services SOAP client (a request status or file
 * type of its classifier); only the members the program calls.
 */
public class ClsStatusElement {

    private Long ST_TYPE;
    private Long ST_ID;
    private String ST_NAME;
    private String ST_MSGTYPE;
    private String ST_CSTM;
    private String ST_FILETYPE;
    private String ST_NODE;

    public Long getST_TYPE() {
        return ST_TYPE;
    }

    public void setST_TYPE(Long ST_TYPE) {
        this.ST_TYPE = ST_TYPE;
    }

    public Long getST_ID() {
        return ST_ID;
    }

    public void setST_ID(Long ST_ID) {
        this.ST_ID = ST_ID;
    }

    public String getST_NAME() {
        return ST_NAME;
    }

    public void setST_NAME(String ST_NAME) {
        this.ST_NAME = ST_NAME;
    }

    public String getST_MSGTYPE() {
        return ST_MSGTYPE;
    }

    public String getST_CSTM() {
        return ST_CSTM;
    }

    public String getST_FILETYPE() {
        return ST_FILETYPE;
    }

    public String getST_NODE() {
        return ST_NODE;
    }
}
