package by.zenvilio.softbox.service;

import by.zenvilio.ecd.service.GetFlDataIn;
import by.zenvilio.ecd.service.GetFlDataOut;
import by.zenvilio.ecd.service.GetMaxLnIdIn;
import by.zenvilio.ecd.service.GetMaxLnIdOut;

import com.torvaren.ujs.engine.Constants;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.rmi.RemoteException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/*
 * Stand-in for the SOAP client (proxy) of the customs electronic-services "SoftBox" service, with
 * only the operations the program calls. Each operation asks the customs-server stand-in at
 * Constants.NCES_WS_URL (setting customs.nces.ws.url): GET <url>/<operation>?<arguments>, answered
 * with a JSON object of the result's fields. A server that cannot be reached is a RemoteException,
 * as with the real proxy.
 */
public class SoftBoxServiceProxy {

    public GetMaxLnIdOut getMaxLnId(GetMaxLnIdIn in) throws RemoteException {
        JSONObject out = call("getMaxLnId", "user", in.getUser(), "pass", in.getPass(),
                "rqId", String.valueOf(in.getRqId()), "msgType", in.getMsgType());
        return new GetMaxLnIdOut((Long) out.get("errId"), (String) out.get("errDescr"),
                (Long) out.get("LN_ID"), (Long) out.get("LN_TYPE"));
    }

    public GetFlDataOut getFlData(GetFlDataIn in) throws RemoteException {
        JSONObject out = call("getFlData", "lnId", String.valueOf(in.getLnId()), "user", in.getUser(),
                "pass", in.getPass());
        return new GetFlDataOut((Long) out.get("errId"), (String) out.get("errDescr"),
                (String) out.get("FL_DATA"));
    }

    private JSONObject call(String operation, String... arguments) throws RemoteException {
        try {
            StringBuilder url = new StringBuilder(Constants.NCES_WS_URL).append('/').append(operation);
            for (int i = 0; i < arguments.length; i += 2) {
                url.append(i == 0 ? '?' : '&').append(arguments[i]).append('=')
                        .append(URLEncoder.encode(arguments[i + 1] == null ? "" : arguments[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url.toString()).openConnection();
            connection.setReadTimeout(120000);
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String body = new String(in.readAllBytes(), "UTF-8");
            in.close();
            return (JSONObject) new JSONParser().parse(body);
        } catch (Exception e) {
            throw new RemoteException("SoftBox service " + operation + " failed", e);
        }
    }
}
