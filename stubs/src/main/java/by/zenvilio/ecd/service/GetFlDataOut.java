package by.zenvilio.ecd.service;

/*
 * Stand-in for a response bean of the customs electronic-services SOAP client: the document
 * (errId 0) or the server's error; only the members the program calls.
 */
public class GetFlDataOut {

    private Long errId;
    private String errDescr;
    private String FL_DATA;

    public GetFlDataOut(Long errId, String errDescr, String FL_DATA) {
        this.errId = errId;
        this.errDescr = errDescr;
        this.FL_DATA = FL_DATA;
    }

    public Long getErrId() {
        return errId;
    }

    public String getErrDescr() {
        return errDescr;
    }

    public String getFL_DATA() {
        return FL_DATA;
    }
}
