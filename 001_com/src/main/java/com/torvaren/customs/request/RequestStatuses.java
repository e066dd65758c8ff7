/*
 * Indexes status records received as ClsStatusElement entries by their type and id. It then
 * answers lookups for two of those types: type 0 through getStatus and type 2 through getFile.
 */
package com.torvaren.customs.request;

import by.zenvilio.ecd.service.ClsStatusElement;

import com.torvaren.customs.util.UKey;

import java.util.HashMap;
import java.util.Map;

public class RequestStatuses {

    private Map<UKey,RequestStatus> map = new HashMap<UKey, RequestStatus>();

    /**
     * Copies each element into a new RequestStatus. If two elements build equal UKey keys, the
     * later one replaces the earlier in the map. A null array fails as soon as the loop starts.
     */
    public RequestStatuses(ClsStatusElement[] statuses){
        for(ClsStatusElement st:statuses){
            RequestStatus rqStatus = new RequestStatus();
            rqStatus.setType(st.getST_TYPE());
            rqStatus.setId(st.getST_ID());
            rqStatus.setCstm(st.getST_CSTM());
            rqStatus.setFileType(st.getST_FILETYPE());
            rqStatus.setMsgType(st.getST_MSGTYPE());
            rqStatus.setName(st.getST_NAME());
            rqStatus.setNode(st.getST_NODE());
            map.put(new UKey(st.getST_TYPE(), st.getST_ID()), rqStatus );
        }
    }

    
    public RequestStatus getStatus(Long id){
        return map.get(new UKey(0L, id));
    }

    public RequestStatus getFile(Long id) {
    	return map.get(new UKey(2L, id));
    }
    
    /**
     * Returns null both when no status is stored for id and when the stored status has no name.
     */
    public String getStatusName(Long id){
        RequestStatus st = getStatus(id);
        return st==null?null:st.getName();
    }
    
    
    public String getFileName(Long id){
        RequestStatus st = getFile(id);
        return st==null?null:st.getName();
    }
    
}
