package by.zenvilio.ecd.service;

/*
 * Stand-in for a request bean of the customs electronic-services SOAP client: which document link
 * to find (the newest one of a request, or with request 0 the one of a preliminary-information
 * registration number given as message type); only the members the program calls.
 */
public class GetMaxLnIdIn {

    private String user;
    private String pass;
    private Long rqId;
    private String msgType;

    public GetMaxLnIdIn(String user, String pass, Long rqId, String msgType) {
        this.user = user;
        this.pass = pass;
        this.rqId = rqId;
        this.msgType = msgType;
    }

    public String getUser() {
        return user;
    }

    public String getPass() {
        return pass;
    }

    public Long getRqId() {
        return rqId;
    }

    public String getMsgType() {
        return msgType;
    }
}
