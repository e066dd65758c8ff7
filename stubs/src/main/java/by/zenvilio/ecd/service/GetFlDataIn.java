package by.zenvilio.ecd.service;

/*
 * Stand-in for a request bean of the customs electronic-services SOAP client: the document link
 * to download; only the members the program calls.
 */
public class GetFlDataIn {

    private Long lnId;
    private String user;
    private String pass;

    public GetFlDataIn(Long lnId, String user, String pass) {
        this.lnId = lnId;
        this.user = user;
        this.pass = pass;
    }

    public Long getLnId() {
        return lnId;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }
}
