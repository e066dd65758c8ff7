package by.zenvilio.ecd.service;

/*
 * Stand-in for a response bean of the customs electronic-services SOAP client: the link found
 * (errId 0) or the server's error; only the members the program calls.
 */
public class GetMaxLnIdOut {

    private Long errId;
    private String errDescr;
    private Long LN_ID;
    private Long LN_TYPE;

    public GetMaxLnIdOut(Long errId, String errDescr, Long LN_ID, Long LN_TYPE) {
        this.errId = errId;
        this.errDescr = errDescr;
        this.LN_ID = LN_ID;
        this.LN_TYPE = LN_TYPE;
    }

    public Long getErrId() {
        return errId;
    }

    public String getErrDescr() {
        return errDescr;
    }

    public Long getLN_ID() {
        return LN_ID;
    }

    public Long getLN_TYPE() {
        return LN_TYPE;
    }
}
