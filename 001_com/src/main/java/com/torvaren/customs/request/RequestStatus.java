/*
 * Bean for one row of the customs server's classifier, filled through its setters; of its seven
 * fields only name and msgType have getters, so only those two can be read back through this
 * class.
 */
package com.torvaren.customs.request;

/**
 * A status of a request, or a file type, of the customs server's classifier.
 */
public class RequestStatus {

    /**
     * Every field starts null and stays null until its setter is called; each setter stores its
     * argument as given, with no check or conversion.
     */
    private Long type;
    private Long id;
    private String name;
    private String msgType;
    private String cstm;
    private String fileType;
    private String node;

    public void setType(Long type) {
        this.type = type;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public void setCstm(String cstm) {
        this.cstm = cstm;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public void setNode(String node) {
        this.node = node;
    }
}
